/*
 * Full-screen offline notice with a title, an explanation, and either a retry button or a
 * checking-connection spinner, chosen by isLoading. The caller owns the loading flag and decides
 * what retry does; the screen only reports the click. The background is applied before the
 * padding, so its color also fills the 24dp margin. Test tags on the root, the spinner and the
 * button let tests find each state.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.ProstutiGreen

@Composable
fun NoInternetScreen(
    isLoading: Boolean,
    onCheckAgain: () -> Unit
) {
    // The filled background covers the page underneath.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .testTag("no_internet_screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = stringResource(R.string.no_internet_title), style = MaterialTheme.typography.titleLarge)
        Text(text = stringResource(R.string.no_internet_subtitle), textAlign = TextAlign.Center)
        // Exactly one of the spinner or the button exists at a time, which the tests check by tag.
        if (isLoading) {
            // The spinner takes the button's place while the connection is checked.
            CircularProgressIndicator(
                modifier = Modifier.testTag("checking_connection_indicator"),
                color = ProstutiGreen
            )
            Text(text = stringResource(R.string.checking_connection))
        } else {
            // Absent while loading, so another check cannot be started until isLoading turns
            // false.
            Button(
                onClick = onCheckAgain,
                modifier = Modifier.testTag("retry_button")
            ) {
                Text(text = stringResource(R.string.retry_button))
            }
        }
    }
}
