#!/usr/bin/env bash
# Puts the AndroidX libraries into target/classes and makes with Debian's aapt their R classes and the
# resource apk for Robolectric.
set -e
cd "$(dirname "$0")"
t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
c=$t/test-classes/com/android/tools/test_config.properties
[ -f $c ] && exit 0
mkdir -p $t/gen $t/lib $t/classes ${c%/*}
x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>' deps=
while read -r g as v ty; do
  for a in ${as//,/ }; do deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${ty:-aar}</type>$x</dependency>"; done
done <<'LIST'
androidx.activity activity,activity-ktx,activity-compose 1.9.3
androidx.annotation annotation-experimental 1.4.1
androidx.arch.core core-runtime 2.2.0
androidx.autofill autofill 1.0.0
androidx.compose.animation animation-android,animation-core-android 1.7.6
androidx.compose.foundation foundation-android,foundation-layout-android 1.7.6
androidx.compose.material material-icons-core-android,material-ripple-android 1.7.6
androidx.compose.material3 material3-android 1.3.1
androidx.compose.runtime runtime-android,runtime-saveable-android 1.7.6
androidx.compose.ui ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android 1.7.6
androidx.core core,core-ktx 1.13.1
androidx.customview customview-poolingcontainer 1.0.0
androidx.emoji2 emoji2 1.3.0
androidx.graphics graphics-path 1.0.1
androidx.interpolator interpolator 1.0.0
androidx.lifecycle lifecycle-runtime-android,lifecycle-runtime-ktx-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate,lifecycle-livedata-core,lifecycle-process 2.8.7
androidx.profileinstaller profileinstaller 1.3.1
androidx.savedstate savedstate,savedstate-ktx 1.2.1
androidx.startup startup-runtime 1.1.1
androidx.tracing tracing 1.0.0
androidx.versionedparcelable versionedparcelable 1.1.1
androidx.test monitor 1.8.0
androidx.annotation annotation-jvm 1.8.1 jar
androidx.collection collection-jvm 1.4.4 jar
androidx.arch.core core-common 2.2.0 jar
androidx.lifecycle lifecycle-common-jvm 2.8.7 jar
androidx.concurrent concurrent-futures 1.1.0 jar
com.google.guava listenablefuture 1.0 jar
org.jetbrains.kotlinx kotlinx-coroutines-core-jvm,kotlinx-coroutines-android 1.8.1 jar
LIST
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$deps</dependencies></project>" >$t/lib/pom.xml
mvn -q -f $t/lib/pom.xml dependency:copy-dependencies -DoutputDirectory=$t/lib
res= pk=
for f in $t/lib/*.jar; do unzip -qo $f -d $t/classes; done
for f in $t/lib/*.aar; do
  d=${f%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/libs ] && unzip -qo "$d/libs/*.jar" -d $t/classes
  [ -d $d/res/values ] || continue
  sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' $d/res/values*/*.xml
  res+=" -S $d/res" pk+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/gen --extra-packages ${pk#:} -M src/main/AndroidManifest.xml \
  -I $fw -S src/main/res$res -F $t/app.apk
rm $t/gen/com/example/R.java
javac -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/app.apk $PWD/src/main/AndroidManifest.xml >$c
