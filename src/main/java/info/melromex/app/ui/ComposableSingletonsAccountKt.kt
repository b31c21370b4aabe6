package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by Account.kt.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AccountKt` {
  /**
   * Each property is built once when this object loads, so every call site shares one lambda
   * instance instead of creating a new one. The first argument is the group key Compose uses to
   * identify the lambda across recompositions. The property name repeats that key, with an
   * underscore standing for a minus sign, so keys must stay unique within this object.
   */
  internal val `lambda$2141348253`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(2141348253, false, `ComposableSingletons$AccountKt$lambda$2141348253$1`) as Function2<Composer, Int, Unit>

  /**
   * Passing false makes the lambda untracked. That fits here because each body is fixed and
   * captures no changing values.
   */
  internal val `lambda$786953734`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(786953734, false, `ComposableSingletons$AccountKt$lambda$786953734$1`) as Function2<Composer, Int, Unit>

  /**
   * Function3 with a RowScope receiver is the shape of row-slot content. The trailing Int is the
   * changed-flags bitmask that Compose passes with the Composer.
   */
  internal val `lambda$_678794093`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-678794093, false, `ComposableSingletons$AccountKt$13`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1785601244`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1785601244, false, `ComposableSingletons$AccountKt$9`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$909137743`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(909137743, false, `ComposableSingletons$AccountKt$lambda$909137743$1`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_467166614`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-467166614, false, `ComposableSingletons$AccountKt$12`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1007596120`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1007596120, false, `ComposableSingletons$AccountKt$1`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Function2 of Composer and Int is the shape of a composable that takes no parameters. The
   * unchecked cast is suppressed because generic types are erased at runtime.
   */
  internal val `lambda$_696859335`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-696859335, false, `ComposableSingletons$AccountKt$14`) as Function2<Composer, Int, Unit>

  internal val `lambda$_988960259`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-988960259, false, `ComposableSingletons$AccountKt$16`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1579930262`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1579930262, false, `ComposableSingletons$AccountKt$7`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_724123141`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-724123141, false, `ComposableSingletons$AccountKt$15`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$2060644006`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(2060644006, false, `ComposableSingletons$AccountKt$lambda$2060644006$1`) as Function2<Composer, Int, Unit>

  internal val `lambda$_188216689`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-188216689, false, `ComposableSingletons$AccountKt$10`) as Function2<Composer, Int, Unit>

  internal val `lambda$1300096668`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1300096668, false, `ComposableSingletons$AccountKt$lambda$1300096668$1`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1587395754`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1587395754, false, `ComposableSingletons$AccountKt$8`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1497335464`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1497335464, false, `ComposableSingletons$AccountKt$6`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1175597273`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1175597273, false, `ComposableSingletons$AccountKt$3`) as Function2<Composer, Int, Unit>

  internal val `lambda$2087710197`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(2087710197, false, `ComposableSingletons$AccountKt$lambda$2087710197$1`) as Function2<Composer, Int, Unit>

  internal val `lambda$1524752199`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(1524752199, false, `ComposableSingletons$AccountKt$lambda$1524752199$1`) as Function2<Composer, Int, Unit>

  internal val `lambda$_1015525174`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1015525174, false, `ComposableSingletons$AccountKt$2`) as Function2<Composer, Int, Unit>

  internal val `lambda$1181234148`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1181234148, false, `ComposableSingletons$AccountKt$lambda$1181234148$1`) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1270347213`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1270347213, false, `ComposableSingletons$AccountKt$5`) as Function2<Composer, Int, Unit>

  internal val `lambda$1812248822`: Function2<Composer, Int, Unit> =
    composableLambdaInstance(1812248822, false, `ComposableSingletons$AccountKt$lambda$1812248822$1`) as Function2<Composer, Int, Unit>

  /**
   * Unlike the others, this lambda takes a Long parameter ahead of the Composer and the flags.
   * Callers must supply that value.
   */
  internal val `lambda$_1249875234`: Function3<Long, Composer, Int, Unit> =
    composableLambdaInstance(-1249875234, false, `ComposableSingletons$AccountKt$4`) as Function3<Long, Composer, Int, Unit>

  internal val `lambda$_224151174`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-224151174, false, `ComposableSingletons$AccountKt$11`) as Function3<RowScope, Composer, Int, Unit>
}
