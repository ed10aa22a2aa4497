/*
 * Compose building blocks for the chat screen: press and tap modifiers, a picker for chat
 * archives, a prompt bar, an account text field and a settings card. The archive picker reads
 * `model.chatArchives` to mark each brand as selected and calls `model.toggleChatArchive` on tap.
 * Its taps are disabled while `model.chatting` is true. The prompt bar switches between a tappable
 * suggestion row and an editable field. Taking a suggestion calls `onSuggestion` first and
 * requests focus only after the new text has arrived. Both modifiers pass `indication = null` to
 * `clickable`, so any press feedback comes from the modifier chain itself.
 */
package chat.casestudies.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * Card press effect. While the finger is down, the element shrinks to 0.975, drops 2dp and its
 * shadow falls from 6dp to 2dp, which springs back on release. There is no ripple, so this motion
 * is the only visual feedback. `composed` gives each modified element its own remembered
 * interaction source and animation state.
 */
internal fun Modifier.nativePressable(shape: Shape, onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    // The same source is handed to `clickable` below, so its press interactions drive this
    // `pressed` flag; with a separate source the card would never animate.
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.975f else 1f,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 650f),
        label = "card-press"
    )
    // Scale and offset come first so the shadow, clip and touch area all move with the card. The
    // shadow is drawn with `clip = false` before `clip(shape)`, so it still falls outside the
    // rounded outline.
    this
        .scale(scale)
        .offset(y = if (pressed) 2.dp else 0.dp)
        .shadow(
            elevation = if (pressed) 2.dp else 6.dp,
            shape = shape,
            clip = false,
            ambientColor = Color.Black.copy(alpha = 0.14f),
            spotColor = Color.Black.copy(alpha = 0.14f)
        )
        .clip(shape)
        .clickable(
            interactionSource = source,
            indication = null,
            role = Role.Button,
            onClick = onClick
        )
}

/**
 * Plain click with no ripple or press animation. When `enabled` is false, taps are ignored, but
 * the semantics role still applies. Each element gets its own remembered interaction source
 * through `composed`.
 */
internal fun Modifier.nativeTap(
    enabled: Boolean = true,
    role: Role = Role.Button,
    onClick: () -> Unit
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        role = role,
        onClick = onClick
    )
}

/**
 * Lets the user toggle which chat archives are active. It draws a horizontal scrolling row of
 * chips when space is short and a grid of tiles otherwise. Both layouts read selection from
 * `model.chatArchives` and hand taps to `model.toggleChatArchive`.
 */
@Composable
internal fun NativeArchivePicker(model: AppModel) {
    val configuration = LocalConfiguration.current
    // Short screens or an open keyboard get a single scrolling row instead of the grid.
    val compactHeight = configuration.screenHeightDp < 480 ||
        WindowInsets.ime.getBottom(LocalDensity.current) > 0
    if (compactHeight) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selection is derived from the model on every recomposition. Nothing is stored
            // locally, so a toggle shows up as soon as `chatArchives` changes.
            archiveBrands.forEach { brand ->
                val selected = model.chatArchives.contains(brand.id)
                Row(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) brand.color else AppInk.raised)
                        .semantics(mergeDescendants = false) {
                            this.selected = selected
                            contentDescription = brand.host
                        }
                        .nativeTap(
                            enabled = !model.chatting,
                            role = Role.Checkbox
                        ) { model.toggleChatArchive(brand.id) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A selected chip is filled with the brand color, so the glyph switches to a
                    // contrasting ink. It uses `Paper` for the "genius" brand and `Ink` for every
                    // other brand. Unselected chips show the glyph in the brand color on the
                    // neutral background.
                    ArchiveGlyph(
                        brand,
                        if (selected) {
                            if (brand.id == "genius") Paper else Ink
                        } else {
                            brand.color
                        },
                        18
                    )
                    Text(
                        brand.id,
                        color = if (selected) {
                            if (brand.id == "genius") Paper else Ink
                        } else {
                            AppInk.text
                        },
                        maxLines = 1,
                        style = labelStyle()
                    )
                }
            }
        }
        // Early return so the grid below is not also drawn in compact mode.
        return
    }
    // `maxWidth` here excludes the 20dp padding on each side. That is why 40 is added back before
    // asking `NativeLayout` for a column count.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        val fontScale = LocalDensity.current.fontScale
        val availableWidth = maxWidth.value + 40
        val layout = NativeLayout(
            availableWidth,
            600f,
            fontScale
        )
        val columns = layout.archiveColumns
        val spacing = 8.dp
        // Width of one grid cell, used only for sizing the label text. Layout width itself comes
        // from `weight(1f)`. Example: 320dp available with 4 columns gives (320 − 3·8) / 4 = 74dp.
        val cellWidth = (maxWidth - spacing * (columns - 1)) / columns
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // `chunked` splits the brands into rows of `columns`, and the last row may be shorter.
            archiveBrands.chunked(columns).forEach { rowBrands ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top
                ) {
                    rowBrands.forEach { brand ->
                        val selected = model.chatArchives.contains(brand.id)
                        // A selected tile grows to 1.04 on a softer spring than the card press.
                        // The animation state belongs to this brand's position in the loop.
                        val selectionScale by animateFloatAsState(
                            targetValue = if (selected) 1.04f else 1f,
                            animationSpec = spring(
                                dampingRatio = 0.8f,
                                stiffness = 400f
                            ),
                            label = "archive-selection"
                        )
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .semantics(mergeDescendants = false) {
                                    this.selected = selected
                                    contentDescription = brand.host
                                }
                                .nativeTap(
                                    enabled = !model.chatting,
                                    role = Role.Checkbox
                                ) { model.toggleChatArchive(brand.id) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Tile drawing order: a brand-tinted shadow appears only when
                            // selected, then the rounded clip, the fill, a faint white top sheen
                            // (stronger when selected) and finally the border on top.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(56.dp)
                                    .scale(selectionScale)
                                    .shadow(
                                        elevation = if (selected) 8.dp else 0.dp,
                                        shape = RoundedCornerShape(12.dp),
                                        ambientColor = brand.color.copy(alpha = 0.3f),
                                        spotColor = brand.color.copy(alpha = 0.3f)
                                    )
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (selected) brand.color else AppInk.surface)
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(
                                                Color.White.copy(alpha = if (selected) 0.24f else 0.04f),
                                                Color.Transparent
                                            )
                                        )
                                    )
                                    .border(
                                        1.dp,
                                        if (selected) Color.White.copy(alpha = 0.35f) else AppInk.lineStrong.copy(alpha = 0.5f),
                                        RoundedCornerShape(12.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                ArchiveGlyph(
                                    brand,
                                    if (selected) {
                                        if (brand.id == "genius") Paper else Ink
                                    } else {
                                        brand.color
                                    },
                                    24
                                )
                            }
                            // Shrink long labels to fit the cell, within 8.8sp..11sp.
                            val labelFont = min(
                                11f,
                                ((cellWidth.value - 2) / (fontScale * (0.6f + 0.61f * brand.id.length)))
                                    .coerceAtLeast(8.8f)
                            )
                            // The label size above is divided by `fontScale` because `sp` is
                            // scaled again at render. With a 74dp cell and scale 1, a 6-letter id
                            // gives 72 / 4.26 ≈ 16.9, capped to 11sp. A 12-letter id gives 72 /
                            // 7.92 ≈ 9.1sp. A 15-letter id gives 7.4, which is raised to the 8.8sp
                            // floor.
                            Text(
                                brand.id,
                                color = if (selected) AppInk.text else AppInk.mute,
                                maxLines = 1,
                                style = labelStyle().copy(
                                    fontSize = labelFont.sp,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                    letterSpacing = 0.6.sp
                                )
                            )
                        }
                    }
                    // This pads a short last row with empty weighted spacers so its tiles keep the
                    // same width as full rows. For example, 7 brands in 4 columns leave 3 tiles
                    // and 1 spacer in the last row.
                    repeat(columns - rowBrands.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Text input with a send button. In ghost mode (empty text, a suggestion present and the field not
 * focused), the field is replaced by the suggestion row. The button then takes the suggestion
 * instead of sending, and it stays enabled whatever `sendEnabled` says.
 */
@Composable
internal fun NativePromptBar(
    value: TextFieldValue,
    onValue: (TextFieldValue) -> Unit,
    placeholder: String,
    color: Color,
    iconColor: Color,
    sendEnabled: Boolean,
    onSend: () -> Unit,
    suggestion: String? = null,
    onSuggestion: () -> Unit = {},
    onSuggestionClear: () -> Unit = {}
) {
    val language = LocalLanguage.current
    // Updated only by the text field's focus callback. Ghost mode requires it to be false, so
    // focusing the field hides the suggestion.
    var focused by remember { mutableStateOf(false) }
    var focusOnEdit by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val ghost = value.text.isEmpty() && suggestion != null && !focused
    // Taking the suggestion fills the field; focus follows once the text has arrived.
    val onTapGhost = remember(onSuggestion) {
        {
            onSuggestion()
            focusOnEdit = true
        }
    }
    // Focus is requested only once the text is non-empty. Only then does ghost mode end and the
    // `BasicTextField` carrying the `FocusRequester` get composed. The flag is then cleared so
    // later edits do not pull focus again.
    LaunchedEffect(value.text, focusOnEdit) {
        if (focusOnEdit && value.text.isNotEmpty()) {
            focus.requestFocus()
            focusOnEdit = false
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(AppInk.raised)
                .border(1.5.dp, color.copy(alpha = 0.7f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Tapping anywhere on the row takes the suggestion. The close button inside it calls
            // `onSuggestionClear` instead.
            if (ghost) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onTapGhost)
                        .padding(start = 16.dp, top = 16.dp, end = 4.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Outlined.SubdirectoryArrowRight,
                        contentDescription = null,
                        tint = color,
                        modifier = Modifier.size(16.dp)
                    )
                    // `ghost` is true only when `suggestion` is non-null, so the non-null
                    // assertion holds inside this branch.
                    Text(
                        suggestion!!,
                        modifier = Modifier.weight(1f),
                        color = AppInk.dim,
                        maxLines = 2,
                        style = readingStyle(17f)
                    )
                    IconButton(
                        onClick = onSuggestionClear,
                        modifier = Modifier.size(44.dp)
                    ) {
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = word("dismiss"),
                            tint = AppInk.mute,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            } else {
                // The field grows up to 5 lines, and the keyboard's Send action calls `onSend`
                // directly. CJK languages use the system sans-serif face, and all other languages
                // use the `reading` family.
                BasicTextField(
                    value = value,
                    onValueChange = onValue,
                    enabled = true,
                    textStyle = readingStyle(17f).copy(
                        color = AppInk.text,
                        fontFamily = if (isCJK(language)) FontFamily.SansSerif else reading
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = { onSend() }
                    ),
                    singleLine = false,
                    maxLines = 5,
                    cursorBrush = SolidColor(color),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .onFocusChanged { focused = it.isFocused }
                        .padding(16.dp),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder is drawn only while the text is empty. It is drawn
                            // before `inner()` so the cursor and text sit on top of it.
                            if (value.text.isEmpty()) {
                                Text(
                                    placeholder,
                                    color = AppInk.mute,
                                    maxLines = 1,
                                    style = readingStyle(15f)
                                )
                            }
                            inner()
                        }
                    }
                )
            }
        }
        // One button serves both modes: in ghost mode it takes the suggestion, otherwise it sends.
        // Its colors and icon swap to match the mode.
        FilledIconButton(
            onClick = if (ghost) onTapGhost else onSend,
            enabled = ghost || sendEnabled,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.size(56.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (ghost) AppInk.raised else color,
                contentColor = if (ghost) color else iconColor,
                disabledContainerColor = AppInk.raised,
                disabledContentColor = AppInk.mute
            )
        ) {
            Icon(
                if (ghost) Icons.Outlined.SouthWest else Icons.Outlined.ArrowUpward,
                contentDescription = word(if (ghost) "askUseSuggestion" else "askSend"),
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

/**
 * Single-line labeled text field for account forms. Keyboard options, actions, masking and an
 * optional trailing icon are passed straight through. The line height is 1.22 ×
 * `readingPointSize(18f, language)`; if that returns 18, the line height is 21.96sp.
 */
@Composable
fun NativeAccountField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    val language = LocalLanguage.current
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Meta(label, color = AppInk.mute)
        BasicTextField(
            value = value,
            onValueChange = onValue,
            enabled = true,
            textStyle = readingStyle(18f).copy(
                color = AppInk.text,
                fontFamily = if (isCJK(language)) FontFamily.SansSerif else reading,
                lineHeight = (readingPointSize(
                    18f,
                    language
                ) * 1.22f).sp
            ),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(AppInk.text),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(AppInk.raised)
                .border(1.dp, AppInk.lineStrong, RoundedCornerShape(12.dp)),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier.padding(
                        start = 16.dp,
                        end = if (trailingIcon == null) 16.dp else 4.dp
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted box takes all remaining width, which pins the trailing icon to
                    // the end. The vertical padding sets the text's distance from the top and
                    // bottom edges.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.TopStart
                    ) { inner() }
                    trailingIcon?.invoke()
                }
            }
        )
    }
}

/**
 * Rounded surface card that stacks its children in a column. It applies only horizontal padding,
 * so each child controls its own vertical spacing.
 */
@Composable
fun NativeSettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppInk.surface)
            .padding(horizontal = 16.dp),
        content = content
    )
}
