package chat.casestudies.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Text, surface and structure colours of the app, picked for dark or light mode.
 *
 * Each mode-aware value reads `LocalDark`, so it re-composes when the mode changes.
 */
object AppInk {
  /**
   * Literals are 0xAARRGGBB, and the leading FF keeps every colour fully opaque. Each getter
   * builds its Color on every read.
   */
  val ground: Color
    @Composable get() = Color(if (LocalDark.current) 0xFF0E0E11 else 0xFFEBE8E1)
  val surface: Color
    @Composable get() = Color(if (LocalDark.current) 0xFF17171C else 0xFFF1EEE7)
  val raised: Color
    @Composable get() = Color(if (LocalDark.current) 0xFF1F1F25 else 0xFFF7F5F0)
  val text: Color
    @Composable get() = Color(if (LocalDark.current) 0xFFF4F1EA else 0xFF141416)
  val dim: Color
    @Composable get() = Color(if (LocalDark.current) 0xFFBAB8BE else 0xFF4B4A4F)
  val mute: Color
    @Composable get() = Color(if (LocalDark.current) 0xFF8A8890 else 0xFF77747C)
  val line: Color
    @Composable get() = Color(if (LocalDark.current) 0xFF26262D else 0xFFDCD8CF)
  /**
   * In both modes this sits further from ground than line does.
   */
  val lineStrong: Color
    @Composable get() = Color(if (LocalDark.current) 0xFF484852 else 0xFFB9B4A8)
  /**
   * Dark mode reuses the dark-mode text colour here, so the sheet is light in both modes.
   */
  val sheet: Color
    @Composable get() = Color(if (LocalDark.current) 0xFFF4F1EA else 0xFFFFFDF9)

  // The sheet stays light in both modes, so the ink drawn on it is fixed.
  val sheetInk = Color(0xFF0E0E11)
  val sheetMute = Color(0xFF6E6B66)
  val sheetLine = Color(0xFFD9D5CC)
}
