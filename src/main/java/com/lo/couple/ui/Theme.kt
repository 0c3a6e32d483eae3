/*
 * Builds the app's Material 3 theme: fixed light and dark color schemes, rounded shapes, and a
 * typography that uses one variable font for the larger styles and another for the rest.
 * FicelleTheme picks the light or dark scheme through isAppInDarkTheme, which reads
 * ThemeState.mode. When ThemeState.couple is set, it replaces the primary and secondary colors
 * with entries from USER_PALETTE. CollapsibleCard, FicelleCard and ErrorText read colors, shapes
 * and type from MaterialTheme, so they get these values only when composed inside FicelleTheme.
 */
package com.lo.couple.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.R

/**
 * In the light palette, each "on" color is the content color drawn on top of its matching role,
 * for example text on a primary button.
 */
private val lightPrimary = Color(0xFFC8294A)
private val lightOnPrimary = Color(0xFFFFFFFF)
private val lightPrimaryContainer = Color(0xFFFBE3E6)
private val lightOnPrimaryContainer = Color(0xFF7E1230)

private val lightSecondary = Color(0xFFE8846A)
private val lightOnSecondary = Color(0xFF2A1C1F)
private val lightSecondaryContainer = Color(0xFFFBE7DE)
private val lightOnSecondaryContainer = Color(0xFF7A3A2A)

private val lightTertiary = Color(0xFF3B8F6E)
private val lightBackground = Color(0xFFF8F3EE)
private val lightOnBackground = Color(0xFF2A1C1F)
private val lightSurface = Color(0xFFFFFFFF)
private val lightOnSurface = Color(0xFF2A1C1F)
private val lightSurfaceContainer = Color(0xFFFFFFFF)

/**
 * The dark palette fills the same roles as the light one, so switching modes changes colors
 * without changing which role a component uses.
 */
private val darkPrimary = Color(0xFFFF6B85)
private val darkOnPrimary = Color(0xFF2A1C1F)
private val darkPrimaryContainer = Color(0xFF3E1F28)
private val darkOnPrimaryContainer = Color(0xFFFFB8C4)

private val darkSecondary = Color(0xFFF2A58F)
private val darkOnSecondary = Color(0xFF2A1C1F)
private val darkSecondaryContainer = Color(0xFF3E2A24)
private val darkOnSecondaryContainer = Color(0xFFFFD2C4)

private val darkTertiary = Color(0xFF6CC9A3)
private val darkBackground = Color(0xFF1A1416)
private val darkOnBackground = Color(0xFFF6EEEA)
private val darkSurface = Color(0xFF261D20)
private val darkOnSurface = Color(0xFFF6EEEA)
private val darkSurfaceContainer = Color(0xFF261D20)

/**
 * Roles not passed here keep the lightColorScheme defaults; surfaceVariant and the outline colors
 * are written inline rather than as named values.
 */
private val LightColors = lightColorScheme(
    primary = lightPrimary, onPrimary = lightOnPrimary,
    primaryContainer = lightPrimaryContainer, onPrimaryContainer = lightOnPrimaryContainer,
    secondary = lightSecondary, onSecondary = lightOnSecondary,
    secondaryContainer = lightSecondaryContainer, onSecondaryContainer = lightOnSecondaryContainer,
    tertiary = lightTertiary,
    background = lightBackground, onBackground = lightOnBackground,
    surface = lightSurface, onSurface = lightOnSurface,
    surfaceVariant = Color(0xFFF1E8E2), onSurfaceVariant = Color(0xFF7A6A66),
    outline = Color(0xFFD9CCC5),
    outlineVariant = Color(0xFFEADFD8),
    surfaceContainer = lightSurfaceContainer,
)

/**
 * Error colors are not overridden here, so ErrorText uses the default dark error color.
 */
private val DarkColors = darkColorScheme(
    primary = darkPrimary, onPrimary = darkOnPrimary,
    primaryContainer = darkPrimaryContainer, onPrimaryContainer = darkOnPrimaryContainer,
    secondary = darkSecondary, onSecondary = darkOnSecondary,
    secondaryContainer = darkSecondaryContainer, onSecondaryContainer = darkOnSecondaryContainer,
    tertiary = darkTertiary,
    background = darkBackground, onBackground = darkOnBackground,
    surface = darkSurface, onSurface = darkOnSurface,
    surfaceVariant = Color(0xFF33282B), onSurfaceVariant = Color(0xFFB3A29D),
    outline = Color(0xFF55464A),
    outlineVariant = Color(0xFF3A2F32),
    surfaceContainer = darkSurfaceContainer,
)

/**
 * FicelleCard uses the medium shape, so changing it reshapes every card and collapsible card.
 */
private val FicelleShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp), // cartes
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Each entry points to the same font resource with a different weight-axis setting, so one
 * variable font file serves four weights. There is no Normal entry, so a style asking for weight
 * 400 gets the closest listed weight.
 */
private val Display = FontFamily(
    Font(R.font.bricolage_grotesque, weight = FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.bricolage_grotesque, weight = FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.bricolage_grotesque, weight = FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.bricolage_grotesque, weight = FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)

/**
 * Body covers weights 400 to 700, which matches the weights of the default body, title and label
 * styles it replaces.
 */
private val Body = FontFamily(
    Font(R.font.figtree, weight = FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.figtree, weight = FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.figtree, weight = FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.figtree, weight = FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * The copy keeps every size, line height and weight of the default Material 3 Typography and swaps
 * only the font family: Display from displayLarge through titleLarge, Body from titleMedium down.
 */
private val baseTypography = Typography()
private val FicelleTypography = baseTypography.copy(
    displayLarge = baseTypography.displayLarge.copy(fontFamily = Display),
    displayMedium = baseTypography.displayMedium.copy(fontFamily = Display),
    displaySmall = baseTypography.displaySmall.copy(fontFamily = Display),
    headlineLarge = baseTypography.headlineLarge.copy(fontFamily = Display),
    headlineMedium = baseTypography.headlineMedium.copy(fontFamily = Display),
    headlineSmall = baseTypography.headlineSmall.copy(fontFamily = Display),
    titleLarge = baseTypography.titleLarge.copy(fontFamily = Display),
    titleMedium = baseTypography.titleMedium.copy(fontFamily = Body),
    titleSmall = baseTypography.titleSmall.copy(fontFamily = Body),
    bodyLarge = baseTypography.bodyLarge.copy(fontFamily = Body),
    bodyMedium = baseTypography.bodyMedium.copy(fontFamily = Body),
    bodySmall = baseTypography.bodySmall.copy(fontFamily = Body),
    labelLarge = baseTypography.labelLarge.copy(fontFamily = Body),
    labelMedium = baseTypography.labelMedium.copy(fontFamily = Body),
    labelSmall = baseTypography.labelSmall.copy(fontFamily = Body),
)

/** Clair/sombre selon le réglage de l'utilisateur (défaut : le système). */
@Composable
fun isAppInDarkTheme(): Boolean = when (ThemeState.mode) {
    "light" -> false
    "dark" -> true
    else -> isSystemInDarkTheme()
}

@Composable
fun FicelleTheme(content: @Composable () -> Unit) {
    // The base scheme is chosen first, so any palette color that is missing falls back to the
    // current mode's own primary or secondary.
    val base = if (isAppInDarkTheme()) DarkColors else LightColors
    // Couleurs choisies par le couple : primaire et secondaire tirées de USER_PALETTE
    // (index hors palette : couleur du thème de base).
    val couple = ThemeState.couple
    // getOrElse falls back separately for each color. For example, couple = (2, 99) with a
    // ten-entry palette gives USER_PALETTE[2] as primary and base.secondary as secondary. A
    // negative index also falls back.
    val scheme = if (couple != null) {
        val primary = USER_PALETTE.getOrElse(couple.first) { base.primary }
        val secondary = USER_PALETTE.getOrElse(couple.second) { base.secondary }
        // copy keeps every other role from base. onPrimary is always white and onSecondary is
        // always dark, in both modes and even when the fallback color is used.
        base.copy(
            primary = primary,
            onPrimary = Color.White,
            secondary = secondary,
            onSecondary = Color(0xFF2A1C1F),
        )
    } else base

    // Everything composed inside content reads this scheme, these shapes and this typography
    // through MaterialTheme.
    MaterialTheme(
        colorScheme = scheme,
        shapes = FicelleShapes,
        typography = FicelleTypography,
        content = content,
    )
}

/** Carte repliable : titre, résumé tant qu'elle est fermée, contenu une fois ouverte. */
@Composable
fun CollapsibleCard(title: String, summary: String?, content: @Composable ColumnScope.() -> Unit) {
    // rememberSaveable keeps the open or closed state across recomposition and saved-state
    // restoration, such as a rotation. Each card starts closed.
    var expanded by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    FicelleCard {
        // The whole header row is the click target, so tapping the title, the summary or the arrow
        // all toggle the card.
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width the arrow leaves over, which keeps the arrow
            // at the right edge.
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                Text(title, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The summary shows only while the card is closed and only when one is given; a
                // null summary leaves just the title.
                if (!expanded && summary != null) Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The arrow and its spoken label both follow expanded, so a screen reader announces
            // the action the next tap will perform.
            androidx.compose.material3.Icon(
                if (expanded) androidx.compose.material.icons.Icons.Filled.KeyboardArrowUp else androidx.compose.material.icons.Icons.Filled.KeyboardArrowDown,
                contentDescription = androidx.compose.ui.res.stringResource(if (expanded) R.string.collapse else R.string.expand),
            )
        }
        // The inner Column gives content its ColumnScope receiver and the same 8 dp spacing inside
        // the animated block, which appears and disappears with animation.
        AnimatedVisibility(visible = expanded) { Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }
    }
}

/**
 * fillMaxWidth is chained after the caller's modifier, so every card spans the full width whatever
 * modifier is passed.
 */
@Composable
fun FicelleCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The surface color changes with the theme mode; the 20 dp corners come from
    // FicelleShapes.medium.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The 16 dp padding sits inside the rounded surface, so the children keep clear of the
        // corners.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Affiche le message traduit d'un code d'erreur ; rien si le code est nul. */
@Composable
fun ErrorText(code: String?) {
    // A null code returns before anything is emitted, so the caller can pass its error state
    // directly.
    code ?: return
    // stringResource resolves the mapped id in the current locale.
    Text(stringResource(errorMessage(code)), color = MaterialTheme.colorScheme.error)
}

/** « de Léo » / « d'Alice » : préposition élidée devant une voyelle ou un h. */
fun deName(name: String): String =
    (if (name.isNotEmpty() && name[0].lowercaseChar() in "aeiouyhàâäéèêëîïôöùûü") "d'" else "de ") + name

/**
 * Unknown codes, including an empty string, map to err_generic. The two Google failure codes share
 * one message, so adding a server error code only needs a new branch here and a matching string.
 */
private fun errorMessage(code: String): Int = when (code) {
    "invalid_name" -> R.string.err_invalid_name
    "already_paired" -> R.string.err_already_paired
    "invalid_code" -> R.string.err_invalid_code
    "own_code" -> R.string.err_own_code
    "no_position" -> R.string.err_no_position
    "round_open" -> R.string.err_round_open
    "pixel_wait" -> R.string.err_pixel_wait
    "too_fast" -> R.string.err_too_fast
    "invalid_google_token" -> R.string.err_google_token
    "google_already_used" -> R.string.err_google_used
    "google_unavailable", "google_failed" -> R.string.err_google_failed
    "network" -> R.string.err_network
    else -> R.string.err_generic
}
