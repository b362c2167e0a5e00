package android.databinding;

/**
 * Gives bindings the object they pass to binding adapters. Every binding adapter in the app is
 * static, so there are no adapter getters; setup bindings cast the component they were given to
 * SetupActivityComponent, which extends this interface.
 */
public interface DataBindingComponent {
}
