/*
 * Stand-in for androidx.databinding's runtime (not served by any registry): the type the app's
 * DataBinderMapperImpl returns. The app has no binding layouts, so nothing extends it.
 */
package androidx.databinding;

/**
 * Has no members, unlike the library class with getRoot and executePendingBindings.
 */
public abstract class ViewDataBinding {
}
