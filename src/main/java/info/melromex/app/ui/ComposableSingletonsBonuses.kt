package info.melromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the bonuses screen. */
@Suppress("UnusedReceiverParameter")
object `ComposableSingletons$BonusesKt` {

    /**
     * Held in an object, so each lambda is built once and the same instance is passed on every
     * recomposition. The RowScope receiver lets it fill row-shaped content slots; the suppression
     * covers lambdas that never use it.
     */
    internal val `lambda$1209826044`: @Composable RowScope.() -> Unit = {
        Text(
            "‹",
            color = ice,
            fontSize = 29.sp,
        )
    }

    /**
     * Same glyph as the RowScope variant above, for slots that take a plain composable.
     */
    internal val `lambda$-610133018`: @Composable () -> Unit = {
        Text(
            "‹",
            color = ice,
            fontSize = 29.sp,
        )
    }

    internal val `lambda$-242308995`: @Composable () -> Unit = {
        Text(
            "Призы и шансы",
            fontSize = 12.sp,
        )
    }

    internal val `lambda$-639669060`: @Composable RowScope.() -> Unit = {
        Text(
            "История подарков",
            fontSize = 12.sp,
        )
    }

    /**
     * Column stacks the two full-width buttons inside a row slot, 12 dp apart.
     */
    internal val `lambda$-1509261693`: @Composable RowScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(space = 12.dp)) {
            VITextButton(
                text = "Поделиться кодом",
                onClick = {},
                icon = VIIcons.Bolt,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height = 48.dp),
            )
            VISecondaryButton(
                text = "Скопировать код",
                onClick = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height = 48.dp),
            )
        }
    }

    internal val `lambda$-856758416`: @Composable () -> Unit = {
        SuccessEmblem()
    }

    /**
     * Null description marks the icon as decorative, since the text beside it gives the label. The
     * 8 dp spacer separates the 20 dp icon from the text.
     */
    internal val `lambda$1243754206`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = ShareCodeIcon,
            contentDescription = null,
            modifier = Modifier.size(size = 20.dp),
        )
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(text = "Поделиться кодом")
    }

    internal val `lambda$343364472`: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val `lambda$1942060854`: @Composable RowScope.() -> Unit = {
        Text("Отлично")
    }

    internal val `lambda$1280087450`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = CopyCodeIcon,
            contentDescription = null,
            modifier = Modifier.size(size = 20.dp),
        )
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(text = "Скопировать код")
    }

    internal val `lambda$2061698771`: @Composable RowScope.() -> Unit = {
        Text(
            "Призы и шансы",
            fontSize = 12.sp,
        )
    }
}
