package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/**
 * The composableLambdaInstance result is cast to a plain function type, and the suppression covers
 * that unchecked cast.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DevicesKt` {
    /**
     * Each entry is built once, when the object is initialised, so every recomposition reuses the
     * same lambda instead of allocating a new one. The first argument is the lambda's key and
     * should stay distinct per entry. False marks it untracked, since it captures nothing.
     */
    internal val `lambda$_1097447603`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1097447603,
            false,
        ) { p1: Composer?, p2: Int ->
            DevicesLambda1(p1, p2)
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_1317288205`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1317288205,
            false,
        ) { p1: Composer?, p2: Int ->
            DevicesLambda3(p1, p2)
        } as Function2<Composer, Int, Unit>

    /**
     * In the Row-scoped variants the RowScope receiver comes first, followed by the Composer and
     * the Int of changed bits.
     */
    internal val `lambda$_1270033569`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1270033569,
            false,
        ) { it: RowScope, p1: Composer?, p2: Int ->
            DevicesLambda2(it, p1, p2)
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1333125778`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1333125778,
            false,
        ) { p1: Composer?, p2: Int ->
            DevicesLambda4(p1, p2)
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_1690247290`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1690247290,
            false,
        ) { it: RowScope, p1: Composer?, p2: Int ->
            DevicesLambda5(it, p1, p2)
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1738687925`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1738687925,
            false,
        ) { it: RowScope, p1: Composer?, p2: Int ->
            DevicesLambda6(it, p1, p2)
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_2027014732`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2027014732,
            false,
        ) { it: RowScope, p1: Composer?, p2: Int ->
            DevicesLambda7(it, p1, p2)
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_296009201`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -296009201,
            false,
        ) { p1: Composer?, p2: Int ->
            DevicesLambda8(p1, p2)
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_60331026`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -60331026,
            false,
        ) { p1: Composer?, p2: Int ->
            DevicesLambda9(p1, p2)
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_961582696`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -961582696,
            false,
        ) { it: RowScope, p1: Composer?, p2: Int ->
            DevicesLambda10(it, p1, p2)
        } as Function3<RowScope, Composer, Int, Unit>

    // Small "name" label inside a text button
    internal val `lambda$222870931`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            222870931,
            false,
        ) @Composable { _: RowScope ->
            Text(text = "Название", fontSize = 11.sp)
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This Cancel label uses the default font size, unlike the 11.sp label above.
     */
    internal val `lambda$950700573`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            950700573,
            false,
        ) @Composable { _: RowScope ->
            Text(text = "Отмена")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1984926890`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1984926890,
            false,
        ) { it: RowScope, p1: Composer?, p2: Int ->
            DevicesLambda1984926890(it, p1, p2)
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1619534182`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1619534182,
            false,
        ) { p1: Composer?, p2: Int ->
            DevicesLambda1619534182(p1, p2)
        } as Function2<Composer, Int, Unit>

    internal val `lambda$1120814635`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1120814635,
            false,
        ) { p1: Composer?, p2: Int ->
            DevicesLambda1120814635(p1, p2)
        } as Function2<Composer, Int, Unit>

    internal val `lambda$1574762543`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1574762543,
            false,
        ) { it: RowScope, p1: Composer?, p2: Int ->
            DevicesLambda1574762543(it, p1, p2)
        } as Function3<RowScope, Composer, Int, Unit>
}
