/*
 * Keeps composable lambdas as fields of singleton objects, so each is built once and the same
 * instance is reused wherever it is passed; the Root pair forms the app root and the
 * DemoDialog ones supply demo-mode text.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxTheme

object Singletons {

    object Root {

        /**
         * Passed by [themed] as YaxTheme's content, so navigation renders inside the theme.
         */
        internal val navHost: @Composable (() -> Unit) = {
            YaxNav()
        }

        // App root: the navigation graph wrapped in the app theme
        internal val themed: @Composable (() -> Unit) = {
            YaxTheme(navHost)
        }
    }

    object DemoDialog {

        /**
         * Draws nothing, filling a composable slot with empty content.
         */
        internal val emptySlot: @Composable (() -> Unit) = {}

        internal val emptySlotCopy: @Composable (() -> Unit) = {}

        // Demo-mode title
        internal val demoTitle: @Composable (() -> Unit) = {
            T("演示模式", 17.sp, YaxColor.ink, true)
        }

        // Demo-mode explanation and perspective prompt
        internal val demoText: @Composable (() -> Unit) = {
            T(
                "已为您准备好示例数据（几位家人、用药卡、打卡记录都有），随便点不怕弄坏，数据几小时后自动清除。\n\n想从哪个视角开始看？",
                14.sp,
                YaxColor.ink2,
            )
        }
    }
}
