package ru.jalladex.passlast.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambda instances used by the vault screen. */
object `ComposableSingletons$VaultScreenKt` {
    /**
     * Each lambda is built once here and reused, so passing it never looks like a new argument.
     * The first number is its group key; false marks it untracked, as it captures nothing to
     * recompose for.
     */
    internal val `lambda$2094469009`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2094469009,
        false,
        `ComposableSingletons$VaultScreenKt$lambda$2094469009$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>


    internal val `lambda$1964875546`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1964875546,
        false,
        `ComposableSingletons$VaultScreenKt$lambda$1964875546$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>


    /**
     * The property name copies the key, with an underscore in place of the minus sign: -270169253
     * becomes _270169253.
     */
    internal val `lambda$_270169253`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -270169253,
        false,
        `ComposableSingletons$VaultScreenKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>


    internal val `lambda$1898890778`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1898890778,
        false,
        `ComposableSingletons$VaultScreenKt$lambda$1898890778$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>


    internal val `lambda$_335307887`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -335307887,
        false,
        `ComposableSingletons$VaultScreenKt$3`.INSTANCE
    ) as Function2<Composer, Int, Unit>


    internal val `lambda$_2082325678`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2082325678,
        false,
        `ComposableSingletons$VaultScreenKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
