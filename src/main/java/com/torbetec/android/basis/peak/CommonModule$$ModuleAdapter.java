/*
 * Registers CommonModule's provider methods with the Dagger object graph. getBindings puts one
 * Binding per provided type into the map, each under the fully qualified type name. Each Binding's
 * get calls the matching provide method on the module instance it was built with. The Resources
 * and LayoutInflater bindings look up the Context binding through the Linker in attach and read it
 * in get, so attach must run before get.
 */
package com.torbetec.android.basis.peak;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;

import javax.inject.Provider;

public final class CommonModule$$ModuleAdapter extends ModuleAdapter {
  /**
   * The module declares no entry points, static injections or included modules.
   */
  private static final String[] injectableTypes = { };
  private static final Class<?>[] staticInjections = { };
  private static final Class<?>[] includes = { };

  public CommonModule$$ModuleAdapter() {
    // Hands the module class and the empty lists to ModuleAdapter, with the three flags for this
    // module.
    super(CommonModule.class, injectableTypes, staticInjections, false, includes, true, true);
  }

  @Override
  public final void getBindings(Map map, Object object) {
    CommonModule module = (CommonModule) object;
    map.put("android.content.Context", 
      new ContextProvidesAdapter(module));
    map.put("android.app.Application", 
      new ApplicationProvidesAdapter(module));
    map.put("android.content.res.Resources", 
      new ResourcesProvidesAdapter(module));
    map.put("android.os.Handler", 
      new UiThreadHandlerProvidesAdapter(module));
    map.put("com.fasterxml.jackson.databind.ObjectMapper", 
      new ObjectMapperProvidesAdapter(module));
    map.put("android.view.LayoutInflater", 
      new LayoutInflaterProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.SyncServiceConnectionBuilder", 
      new SyncServiceConnectionBuilderProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.comparator.ActivityFeedExerciseComparator", 
      new ActivityFeedExerciseComparatorProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.util.BitmapUtil", 
      new BitmapUtilProvidesAdapter(module));
  }

  /**
   * Has a null members key and is not a singleton, so each get calls provideContext again; that
   * method returns the same stored Context each time.
   */
  public static final class ContextProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    public ContextProvidesAdapter(CommonModule module) {
      // The last argument names the providing method, to identify it in graph diagnostics.
      super("android.content.Context", null, false, "com.torbetec.android.basis.peak.CommonModule.context()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final Object get() {
      return module.provideContext();
    }
  }

  public static final class ApplicationProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    public ApplicationProvidesAdapter(CommonModule module) {
      super("android.app.Application", null, false, "com.torbetec.android.basis.peak.CommonModule.application()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final Object get() {
      return module.provideApplication();
    }
  }

  public static final class ResourcesProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    /**
     * Null until attach runs; get before attach would throw NullPointerException.
     */
    private Binding<Context> contextBinding;

    public ResourcesProvidesAdapter(CommonModule module) {
      super("android.content.res.Resources", null, false, "com.torbetec.android.basis.peak.CommonModule.resources()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
      // Resolves the "android.content.Context" key, which getBindings maps to
      // ContextProvidesAdapter.
      contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      // The context is read again on every get, and since the binding is not a singleton, each
      // injection calls provideResources anew.
      return module.provideResources(contextBinding.get());
    }
  }

  public static final class UiThreadHandlerProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    public UiThreadHandlerProvidesAdapter(CommonModule module) {
      // The singleton flag is true, matching @Singleton on provideUiThreadHandler, so one Handler
      // is shared across injections.
      super("android.os.Handler", null, true, "com.torbetec.android.basis.peak.CommonModule.uiThreadHandler()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final Object get() {
      return module.provideUiThreadHandler();
    }
  }

  public static final class ObjectMapperProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    public ObjectMapperProvidesAdapter(CommonModule module) {
      // Also a singleton, so every injection point gets the same ObjectMapper.
      super("com.fasterxml.jackson.databind.ObjectMapper", null, true, "com.torbetec.android.basis.peak.CommonModule.objectMapper()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final Object get() {
      return module.provideObjectMapper();
    }
  }

  public static final class LayoutInflaterProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    private Binding<Context> contextBinding;

    public LayoutInflaterProvidesAdapter(CommonModule module) {
      super("android.view.LayoutInflater", null, false, "com.torbetec.android.basis.peak.CommonModule.layoutInflater()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
      // Same Context lookup as the Resources binding; the inflater is fetched from that context's
      // system services on each get.
      contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", CommonModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideLayoutInflater(contextBinding.get());
    }
  }

  public static final class SyncServiceConnectionBuilderProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    public SyncServiceConnectionBuilderProvidesAdapter(CommonModule module) {
      // Not a singleton, so each injection gets a newly built SyncServiceConnectionBuilder.
      super("com.torbetec.android.basis.peak.SyncServiceConnectionBuilder", null, false, "com.torbetec.android.basis.peak.CommonModule.syncServiceConnectionBuilder()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final Object get() {
      return module.provideSyncServiceConnectionBuilder();
    }
  }

  public static final class ActivityFeedExerciseComparatorProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    public ActivityFeedExerciseComparatorProvidesAdapter(CommonModule module) {
      // Not a singleton, so each injection gets a new comparator.
      super("com.torbetec.android.basis.peak.comparator.ActivityFeedExerciseComparator", null, false, "com.torbetec.android.basis.peak.CommonModule.activityFeedExerciseComparator()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final Object get() {
      return module.provideActivityFeedExerciseComparator();
    }
  }

  public static final class BitmapUtilProvidesAdapter extends Binding implements Provider {
    private final CommonModule module;

    public BitmapUtilProvidesAdapter(CommonModule module) {
      // Not a singleton, so each injection gets a new BitmapUtil.
      super("com.torbetec.android.basis.peak.util.BitmapUtil", null, false, "com.torbetec.android.basis.peak.CommonModule.bitmapUtil()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public final Object get() {
      return module.provideBitmapUtil();
    }
  }
}
