// Part of the Robolectric host (see AppHost): Robolectric's own TabHost and TabSpec shadows keep
// tabs in a list and never add the tab indicators to the TabWidget. These empty shadows replace
// them, so the framework's real TabHost runs, as on a device. Named in robolectric.properties.
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(className = "android.widget.TabHost$TabSpec")
	public static class RealTabSpec {
	}
}
