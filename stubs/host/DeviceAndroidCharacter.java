// Stand-in for the device: under Robolectric the native AndroidCharacter.getMirror answers 0.
// This shadow answers as a device does: the mirrored char, or the char itself when it has none.
package host;

import android.icu.lang.UCharacter;
import android.text.AndroidCharacter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidCharacter.class)
public class DeviceAndroidCharacter {

    @Implementation
    protected static char getMirror(char ch) {
        return (char) UCharacter.getMirror(ch);
    }
}
