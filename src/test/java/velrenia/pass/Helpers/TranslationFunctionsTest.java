/*
 * Checks the Dutch lookup and the translation of a whole view tree. The language is static state,
 * so the After method resets it and one test's choice cannot carry into the next.
 */
package velrenia.pass.Helpers;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranslationFunctionsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The platform line separator, which a kept line break turns into.
     */
    private static final String NL = System.getProperty("line.separator");

    @After
    public void resetLanguage() {
        TranslationFunctions.SetTranslationLanguage("");
    }

    @Test
    public void tlLooksUpDutchAndHandlesNextline() {
        TranslationFunctions.SetTranslationLanguage("nl");
        // Lookup ignores case, so LOG IN finds the same entry, and text with no entry comes back
        // unchanged.
        assertEquals("Inloggen", TranslationFunctions.TL(ctx, "Log in", false));
        assertEquals("Inloggen", TranslationFunctions.TL(ctx, "LOG IN", false));
        assertEquals("Not in the list", TranslationFunctions.TL(ctx, "Not in the list", false));
        // The source holds a backslash followed by n: with nextline true it becomes the separator,
        // and with false both characters are dropped.
        assertEquals("One" + NL + "Two", TranslationFunctions.TL(ctx, "One\\nTwo", true));
        assertEquals("OneTwo", TranslationFunctions.TL(ctx, "One\\nTwo", false));

        // English returns the text as given, yet still drops the escaped break.
        TranslationFunctions.SetTranslationLanguage("en");
        assertEquals("Log in", TranslationFunctions.TL(ctx, "Log in", false));
        assertEquals("OneTwo", TranslationFunctions.TL(ctx, "One\\nTwo", false));
    }

    @Test
    public void translateActivityWalksTheViewTree() {
        TranslationFunctions.SetTranslationLanguage("nl");
        // A layout is nested inside the root so the walk has to recurse. The tree mixes a caption,
        // an EditText hint and two texts that differ only in the nextline tag.
        LinearLayout root = new LinearLayout(ctx);
        LinearLayout inner = new LinearLayout(ctx);
        TextView caption = new TextView(ctx);
        caption.setText("Quantity");
        EditText edit = new EditText(ctx);
        edit.setHint("Stock Code");
        TextView tagged = new TextView(ctx);
        tagged.setText("Top\\nBottom");
        tagged.setTag("nextline");
        TextView untagged = new TextView(ctx);
        untagged.setText("Top\\nBottom");
        root.addView(caption);
        root.addView(inner);
        inner.addView(edit);
        inner.addView(tagged);
        inner.addView(untagged);

        TranslationFunctions.TranslateActivity(ctx, root);

        // Text and hints are both translated, and only the tagged view keeps its line break.
        assertEquals("Aantal", caption.getText().toString());
        assertEquals("Artikelcode", edit.getHint().toString());
        assertEquals("Top" + NL + "Bottom", tagged.getText().toString());
        assertEquals("TopBottom", untagged.getText().toString());
    }
}
