/*
 * Draws a full-width Google sign-in button with a logo and title, followed by a note, reading the
 * busy and pending flags from the model. The click action is whatever onGoogle callback the caller
 * passes in.
 */
package chat.casestudies.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.GoogleSignInItem(model: AppModel, onGoogle: () -> Unit) {
    // The button is disabled while either googleBusy or googlePending is true, so further taps do
    // not reach onGoogle until both flags are false.
    Button(
        onClick = onGoogle,
        enabled = !model.googleBusy && !model.googlePending,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color(0xFF1F1F1F),
        ),
        border = BorderStroke(1.dp, Color(0xFF747775)),
    ) {
        // The logo has no content description, leaving the title text to describe the button.
        Image(
            painter = painterResource(R.drawable.google_g),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        // While busy, the title switches to the authChecking text; when only pending, the title
        // stays google but the button is still disabled.
        val displayedGoogleTitle = if (model.googleBusy) word("authChecking") else word("google")
        // 按钮文字用 Google Sans Medium
        Text(
            text = displayedGoogleTitle,
            style = TextStyle(
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily(Font(R.font.google_sans, FontWeight.Medium)),
            ),
        )
    }
    // The note text is emitted after the button, with 10dp of top padding, in the small body style
    // and the onSurfaceVariant color.
    Text(
        text = word("google_note"),
        modifier = Modifier.padding(top = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
