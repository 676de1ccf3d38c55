/*
 * Checks that AllCapsTransformationMethod upper-cases with its context's locale, which is Turkish
 * here from the tr qualifier, so a lowercase i becomes the dotted capital İ. It also checks that a
 * null source gives null.
 */
package android.support.v7.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AllCapsTransformationMethodTest {
    @Test
    @Config(qualifiers = "tr")
    public void upperCasesWithTheContextLocaleAndLeavesNull() {
        AllCapsTransformationMethod upper = new AllCapsTransformationMethod(RuntimeEnvironment.getApplication());
        assertEquals("İSTANBUL", upper.getTransformation("istanbul", null).toString());
        assertNull(upper.getTransformation(null, null));
    }
}
