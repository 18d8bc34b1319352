/*
 * Shows a full-screen lock card where the user enters a four-digit PIN on a custom keypad or, when
 * the device reports usable biometrics, taps a fingerprint key. AppLockScreen keeps three
 * remembered states: entered digits, PIN error text and fingerprint error text. It passes the
 * first two to AppLockDigitHandler and the third to BiometricLauncher, and each of them also
 * receives onUnlocked. NumberPad only lays out keys and forwards taps to those callbacks, and
 * PadKey draws one circular key. The dots row and both error lines redraw from the shared state
 * whenever the handlers change it.
 */
package com.example.ui.components

import androidx.biometric.BiometricManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.example.data.model.AppLanguage
import com.example.security.AuthLockManager
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.Slate100
import com.example.ui.theme.Slate700
import com.example.ui.theme.Slate900

@Composable
fun AppLockScreen(
    language: AppLanguage,
    lockManager: AuthLockManager,
    onUnlocked: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context feeds both the activity cast and the biometric query below, and it is a key for
    // the cast and the biometric callback.
    val context = LocalContext.current
    // The state holders are kept apart from the delegated vars so the holders themselves can go to
    // the handler classes, which then read and write the same values this screen draws from.
    val digitsState = remember { mutableStateOf<List<Int>>(emptyList()) }
    var digits by digitsState
    val errorTextState = remember { mutableStateOf<String?>(null) }
    var errorText by errorTextState
    val fingerprintErrorState = remember { mutableStateOf<String?>(null) }
    val fingerprintError by fingerprintErrorState

    // The safe cast gives null whenever the composition's context is not itself a
    // FragmentActivity, and BiometricLauncher receives that value as it is.
    val activity = remember(context) { context as? FragmentActivity }
    // This is computed once, on first composition, because remember has no keys. Only
    // BIOMETRIC_SUCCESS for the combined strong-or-weak query counts as available. Any other
    // status, or any exception from the query, yields false and hides the fingerprint key.
    val bioAvailable = remember {
        try {
            BiometricManager.from(context)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                    BiometricManager.BIOMETRIC_SUCCESS
        } catch (_: Exception) { false }
    }

    // The keys refresh the handler, which holds lockManager, onUnlocked and language. The digits
    // state is read at call time, so it is not a key. Input past four digits is ignored.
    val onDigit: (Int) -> Unit = remember(lockManager, onUnlocked, language) {
        // The handler gets the state objects rather than their current values, so its reads and
        // writes always hit the live digits and error text.
        AppLockDigitHandler(digitsState, lockManager, onUnlocked, language, errorTextState)
    }
    // This lambda has no remember keys, yet it still sees current input, because the delegated var
    // reads the state object on every call. For example, with digits [4, 9], one tap leaves [4]
    // and clears any PIN error. On an empty entry nothing changes, and an existing error stays
    // visible.
    val onBackspace: () -> Unit = remember {
        {
            if (digits.isNotEmpty()) {
                errorText = null
                digits = digits.dropLast(1)
            }
        }
    }
    // bioAvailable is passed but is not a key; it cannot change after first composition, so the
    // cached launcher never holds a stale value.
    val onBiometric: () -> Unit = remember(activity, language, context, onUnlocked) {
        BiometricLauncher(activity, bioAvailable, language, context, fingerprintErrorState, onUnlocked)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        // The 28dp side padding leaves the card narrower than the screen, and the surrounding Box
        // centers it vertically and horizontally.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(CobaltPrimary.copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = CobaltPrimary
                    )
                }

                // The title and subtitle switch on language alone: MYANMAR selects the first
                // string and every other value falls back to English.
                Text(
                    text = if (language == AppLanguage.MYANMAR) "အက်ပ်လော့ခ်ချထားသည်" else "App is Locked",
                    color = Slate900,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = if (language == AppLanguage.MYANMAR) "ဆက်လက်ဖွင့်ရန် PIN ရိုက်ထည့်ပါ" else "Enter your PIN to continue",
                    color = Slate700,
                    fontSize = 13.sp
                )

                // PIN dots
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Dot i is filled when a digit exists at index i. With digits [5, 2] the first
                    // two dots are filled and the last two use the outline color. The row is fixed
                    // at four, so a fifth digit would have no dot.
                    repeat(4) { index ->
                        val filled = digits.getOrNull(index) != null
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .background(
                                    color = if (filled) CobaltPrimary else MaterialTheme.colorScheme.outlineVariant,
                                    shape = CircleShape
                                )
                        )
                    }
                }

                // This line sits between the dots and the keypad and shows only while errorText is
                // non-null. Here only backspace resets it; the digit handler can also write it.
                errorText?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                NumberPad(
                    biometricAvailable = bioAvailable,
                    onDigit = onDigit,
                    onBackspace = onBackspace,
                    onBiometric = onBiometric
                )

                // The fingerprint error goes below the keypad, so it does not move the dots or
                // keys when it appears. It is written only through the holder given to
                // BiometricLauncher.
                fingerprintError?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun NumberPad(
    biometricAvailable: Boolean,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onBiometric: () -> Unit
) {
    // The keypad is three rows of digits plus a bottom row of biometric, zero and backspace. Each
    // PadKey lambda forwards its own fixed digit to the shared onDigit.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows of digits
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            PadKey("1") { onDigit(1) }
            PadKey("2") { onDigit(2) }
            PadKey("3") { onDigit(3) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            PadKey("4") { onDigit(4) }
            PadKey("5") { onDigit(5) }
            PadKey("6") { onDigit(6) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            PadKey("7") { onDigit(7) }
            PadKey("8") { onDigit(8) }
            PadKey("9") { onDigit(9) }
        }

        // Last row: biometric, 0, backspace
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When biometrics are unavailable, a blank 64dp box takes the slot, so 0 stays in the
            // middle column under 2, 5 and 8.
            if (biometricAvailable) {
                IconButton(
                    onClick = onBiometric,
                    modifier = Modifier.size(64.dp)
                ) {
                    Icon(
                        Icons.Default.Fingerprint,
                        contentDescription = "Fingerprint",
                        modifier = Modifier.size(34.dp),
                        tint = CobaltPrimary
                    )
                }
            } else {
                Box(modifier = Modifier.size(64.dp))
            }

            PadKey("0") { onDigit(0) }

            // The backspace button is 56dp against 64dp for the other slots, so the bottom row is
            // slightly narrower than the digit rows.
            IconButton(
                onClick = onBackspace,
                modifier = Modifier.size(56.dp)
            ) {
                Icon(
                    Icons.Default.Backspace,
                    contentDescription = "Backspace",
                    modifier = Modifier.size(22.dp),
                    tint = Slate700
                )
            }
        }
    }
}

@Composable
private fun PadKey(text: String, onClick: () -> Unit) {
    // Each key is a 64dp circle on Slate100. The clickable follows the size and background
    // modifiers, so the whole sized box reacts to taps.
    Box(
        modifier = Modifier
            .size(64.dp)
            .background(Slate100, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Slate900,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
