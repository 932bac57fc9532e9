/*
 * Checks through the manifest that both the Health Connect permissions-rationale intent and the
 * health-permissions usage intent resolve to HealthPermissionsRationaleActivity. It then starts
 * the activity and walks its view tree to the title, the explanation text and the button that
 * closes it.
 */
package ir.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthPermissionsRationaleActivityTest {
    @Test
    public void healthConnectsIntentsOpenTheExplanation() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage("ir.calvinor.app");
        Intent usage = new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
            .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage("ir.calvinor.app");
        for (Intent intent : new Intent[] {rationale, usage}) {
            ActivityInfo info = packages.resolveActivity(intent, 0).activityInfo;
            // An activity-alias resolves under its own name and puts the real activity in
            // targetActivity, so this check accepts either way of declaring the entry point.
            String target = info.targetActivity != null ? info.targetActivity : info.name;
            assertEquals(HealthPermissionsRationaleActivity.class.getName(), target);
        }
        // The usage entry point must require START_VIEW_PERMISSION_USAGE; the rationale intent has
        // no such check here.
        assertEquals("android.permission.START_VIEW_PERMISSION_USAGE", packages.resolveActivity(usage, 0).activityInfo.permission);

        HealthPermissionsRationaleActivity screen = Robolectric.buildActivity(HealthPermissionsRationaleActivity.class, rationale).setup().get();
        // Views are found by position: the content root, then its first child, then a column whose
        // first three children are title, text and button. Reordering the layout breaks these
        // casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        assertEquals("دسترسی سلامت در متابول", ((TextView) column.getChildAt(0)).getText().toString());
        // The explanation must mention Health Connect by name.
        assertTrue(((TextView) column.getChildAt(1)).getText().toString().contains("Health Connect"));
        ((Button) column.getChildAt(2)).performClick();
        assertTrue(screen.isFinishing());
    }
}
