/*
 * Resolves the class name and looks it up in the class-keyed provider map. A hit builds a new
 * fragment from the DI graph; a miss falls back to FragmentFactory's reflective no-argument
 * construction.
 */
package app.core.di.module.factory;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates the fragments that take constructor arguments from the DI graph; all others are made by
 * the default factory through their no-argument constructor.
 */
public class AppFragmentFactory extends FragmentFactory {
    public final Map<Class<?>, Provider<Fragment>> creators;

    @Inject
    public AppFragmentFactory(Map<Class<?>, Provider<Fragment>> creators) {
        this.creators = creators;
    }

    @Override
    public Fragment instantiate(ClassLoader classLoader, String className) {
        // The lookup uses the exact resolved class, so a subclass of a bound fragment is not
        // matched and goes to the default factory.
        Provider<Fragment> creator = creators.get(loadFragmentClass(classLoader, className));
        if (creator != null) {
            return creator.get();
        }
        return super.instantiate(classLoader, className);
    }
}
