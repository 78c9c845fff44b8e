/*
 * Keeps composable lambdas as fields of singleton objects, so each is built once and the same
 * instance is reused wherever it is passed; the MainActivityKt pair forms the app root and the
 * LoginScreensKt ones supply demo-mode text.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxTheme

// Renamed from ComposableSingletons: the Compose compiler generates ComposableSingletons$<File>Kt classes.
object Singletons {

    object MainActivityKt {

        /**
         * Passed by lambda_2 as YaxTheme's content, so navigation renders inside the theme.
         */
        internal val lambda_1: @Composable (() -> Unit) = {
            YaxNav()
        }

        // App root: the navigation graph wrapped in the app theme
        internal val lambda_2: @Composable (() -> Unit) = {
            YaxTheme(lambda_1)
        }
    }

    object LoginScreensKt {

        /**
         * Draws nothing, filling a composable slot with empty content.
         */
        internal val lambda_1: @Composable (() -> Unit) = {}

        internal val lambda_2: @Composable (() -> Unit) = {}

        // Demo-mode title
        internal val lambda_3: @Composable (() -> Unit) = {
            T("演示模式", 17.sp, YaxColor.ink, true)
        }

        // Demo-mode explanation and perspective prompt
        internal val lambda_4: @Composable (() -> Unit) = {
            T(
                "已为您准备好示例数据（几位家人、用药卡、打卡记录都有），随便点不怕弄坏，数据几小时后自动清除。\n\n想从哪个视角开始看？",
                14.sp,
                YaxColor.ink2,
            )
        }
    }
}
