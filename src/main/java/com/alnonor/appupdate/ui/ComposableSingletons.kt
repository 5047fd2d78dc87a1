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
    internal val lambda76505512: @Composable RowScope.() -> Unit = @Composable {
        // stringResource looks the text up during composition, so it follows the current locale
        // and configuration.
        Text(stringResource(R.string.update_check))
    }
    /**
     * Draws the same text as lambda76505512, but it is a separate instance, so the two are not
     * equal references.
     */
    internal val lambda892359358: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_check))
    }
    /**
     * With no receiver, this fits slots that take a plain composable, such as a dialog title.
     */
    internal val lambda845955777: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.update_found))
    }
    internal val lambda1090786539: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_later))
    }
    internal val lambda1929475935: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_hide))
    }
    internal val lambda1328374784: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_cancel))
    }
    internal val lambda1513383778: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_exit))
    }
    internal val lambda1652099992: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_install))
    }
    internal val lambda592523039: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_retry))
    }
    internal val lambda447768800: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_download))
    }
    /**
     * Draws the same text as lambda845955777.
     */
    internal val lambda1400256865: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.update_found))
    }
    internal val lambda1963744924: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_exit))
    }
    internal val lambda394375288: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_settings))
    }
    /**
     * Draws the same text as lambda394375288.
     */
    internal val lambda291258207: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_settings))
    }
}
