/*
 * Dagger members-injection adapter for JavascriptBridge. attach asks the Linker for the
 * ActivityService binding, and injectMembers then copies that binding's current value into the
 * bridge's activityService field, so attach must run before injectMembers.
 */
package intel.poc;

import com.torbetec.android.basis.peak.service.ActivityService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

public final class JavascriptBridge$$InjectAdapter extends Binding<JavascriptBridge> implements MembersInjector<JavascriptBridge> {
  private Binding<ActivityService> activityService;

  public JavascriptBridge$$InjectAdapter() {
    super(null, "members/intel.poc.JavascriptBridge", false, JavascriptBridge.class);
  }

  @Override
  public final void attach(Linker linker) {
    activityService = (Binding<ActivityService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ActivityService", JavascriptBridge.class, getClass().getClassLoader());
  }

  @Override
  public final void injectMembers(JavascriptBridge object) {
    object.activityService = activityService.get();
  }
}
