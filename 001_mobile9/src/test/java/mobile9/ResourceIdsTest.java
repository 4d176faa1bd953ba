package mobile9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colour ids that mobile9/R$color.java holds are the ids the resource apk gives those names. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void colourIdsOfRColorNameTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Field field : R$color.class.getFields()) {
            // getFields includes every public field. Only static ones have an id to read with
            // getInt(null).
            if (!Modifier.isStatic(field.getModifiers())) continue;
            // getIdentifier gives 0 for a name the package does not define.
            int id = res.getIdentifier(field.getName(), "color", "com.mobile9.market.ggs");
            if (id == 0) continue; // a colour that no resource of the build defines
            assertEquals(field.getName(), field.getInt(null), id);
            assertEquals(field.getName(), res.getResourceEntryName(field.getInt(null)));
            checked++;
        }
        // Makes sure the loop really compared many colours and did not pass because nothing
        // matched.
        assertTrue("pinned colours checked: " + checked, checked > 100);
        // One name compared directly against the build's generated R class.
        assertEquals(com.mobile9.market.ggs.R.color.abc_primary_text_material_light, R$color.abc_primary_text_material_light);
    }
}
