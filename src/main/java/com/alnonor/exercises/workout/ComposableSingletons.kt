/*
 * Holds the workout screen's fixed pieces of UI as composable lambda values inside one object:
 * button labels, a brand header, a guide section, a warning badge and end-of-workout texts.
 * Because each is a val on an object, every caller passes the same lambda instance and none is
 * rebuilt per use. Lambdas with a RowScope receiver fit row-scoped content slots such as a
 * button's, ColumnScope ones fit column content, and receiverless ones fit plain composable slots.
 * None of them keeps state; colors come from the brand theme, and text comes either from string
 * resources or from inline literals.
 */
package com.alnonor.exercises.workout

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alnonor.exercises.R
import com.alnonor.exercises.ui.theme.BrandAccent
import com.alnonor.exercises.ui.theme.BrandBackground
import com.alnonor.exercises.ui.theme.BrandInk
import com.alnonor.exercises.ui.theme.BrandMuted

/**
 * Stateless composable lambdas used by the workout screen, shared as single instances.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver is never used inside; it only makes the lambda's type match a
     * row-scoped slot. BrandBackground as the text color assumes the container behind it is not
     * the background color.
     */
    val startTrainingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "开始训练",
            color = BrandBackground,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
    /**
     * Lays out a full-width row with a 44 dp image beside a two-line text column, spaced 12 dp
     * apart and centered vertically; fillMaxWidth takes the width of whatever parent hosts it.
     */
    val brandHeader: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it; clipping to 12 dp rounded corners happens after sizing.
            Image(
                painter = androidx.compose.ui.res.painterResource(R.mipmap.ic_launcher_art),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
            )
            Column {
                Text(
                    text = stringResource(R.string.settings_brand_name),
                    color = BrandInk,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp
                )
                // Puts a fixed 4 dp gap between the brand name and the smaller tagline below it.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.settings_brand_tagline),
                    style = MaterialTheme.typography.labelSmall,
                    color = BrandMuted
                )
            }
        }
    }
    /**
     * Stacks a heading, an explanatory paragraph and a source link 7 dp apart inside 16 dp of
     * padding.
     */
    val guideSection: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                "训练依据说明",
                color = BrandInk,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp
            )
            // Explains that the rep tempo exists so voice counting can be followed, and that
            // steady form and a pain-free range come first.
            Text(
                "ACSM 2026 证据综述汇总 137 篇系统综述，指出多种训练处方都可改善健康成年人肌力与体能；并没有证据支持每个动作都必须使用同一套秒数。此处的节奏用于让语音报数可跟随，训练中请以稳定动作和无痛范围为先。",
                style = MaterialTheme.typography.bodySmall,
                color = BrandMuted
            )
            // Passes the visible label first and the target address second.
            GuideSourceLink(
                "ACSM 2026 Position Stand（PubMed）",
                "https://pubmed.ncbi.nlm.nih.gov/41843416/"
            )
        }
    }
    /**
     * Uses the same BrandBackground text color as the start label, so it needs the same kind of
     * container behind it.
     */
    val backToHomeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "返回首页",
            color = BrandBackground,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * No color is set, so the text takes the content color of the surrounding button; the outlined
     * variant below sets BrandInk itself.
     */
    val stopTrainingLabel: @Composable RowScope.() -> Unit = {
        Text("结束训练")
    }
    /**
     * Sets BrandInk explicitly because an outlined button's default content color may differ.
     */
    val stopTrainingOutlinedLabel: @Composable RowScope.() -> Unit = {
        Text("结束训练", color = BrandInk)
    }
    /**
     * The muted color gives this option less visual weight than the stop and continue labels.
     */
    val endLabel: @Composable RowScope.() -> Unit = {
        Text("结束", color = BrandMuted)
    }
    val continueTrainingLabel: @Composable RowScope.() -> Unit = {
        Text("继续训练", color = BrandInk)
    }
    /**
     * Draws a 48 dp circle in the accent color at 12% alpha behind a 24 sp accent-colored "!", so
     * the glyph stays readable on a faint fill of the same hue.
     */
    val exclamationBadge: @Composable () -> Unit = {
        Box(
            Modifier
                .size(48.dp)
                .background(BrandAccent.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "!",
                color = BrandAccent,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    val endWorkoutQuestion: @Composable () -> Unit = {
        Text("结束本次训练？", fontWeight = FontWeight.Bold)
    }
    /**
     * Warns that ending the workout stops voice and timing, and that the current progress will not
     * resume.
     */
    val endWorkoutNote: @Composable () -> Unit = {
        Text(
            text = "结束后会停止语音和计时，本次进度不会继续。",
            color = BrandMuted
        )
    }
    /**
     * Small 12 sp accent text with a trailing chevron.
     */
    val viewDetailsLabel: @Composable RowScope.() -> Unit = {
        Text("查看详情 ›", color = BrandAccent, fontSize = 12.sp)
    }
}
