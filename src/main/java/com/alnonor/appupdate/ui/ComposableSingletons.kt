/*
 * Holds fixed composable lambdas that each draw one localized string resource as a Text, giving
 * callers ready-made labels for update-related buttons and titles. Because they live in an object,
 * each value is built once and every read returns the same instance.
 */
package com.alnonor.appupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alnonor.appupdate.R

object ComposableSingletons {
    /**
     * The RowScope receiver lets this fit content slots that supply a RowScope, such as a
     * Material3 Button's content.
     */
    internal val errorCheckLabel: @Composable RowScope.() -> Unit = @Composable {
        // stringResource looks the text up during composition, so it follows the current locale
        // and configuration.
        Text(stringResource(R.string.update_check))
    }
    /**
     * Draws the same text as errorCheckLabel, but it is a separate instance, so the two are not
     * equal references.
     */
    internal val checkLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_check))
    }
    /**
     * With no receiver, this fits slots that take a plain composable, such as a dialog title.
     */
    internal val optionalTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.update_found))
    }
    internal val remindLaterLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_later))
    }
    internal val hideLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_hide))
    }
    internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_cancel))
    }
    internal val exitFilledLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_exit))
    }
    internal val installLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_install))
    }
    internal val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_retry))
    }
    internal val downloadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_download))
    }
    /**
     * Draws the same text as optionalTitle.
     */
    internal val errorTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.update_found))
    }
    internal val exitOutlinedLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_exit))
    }
    internal val permissionLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_settings))
    }
    /**
     * Draws the same text as permissionLabel.
     */
    internal val storageLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_settings))
    }
}
