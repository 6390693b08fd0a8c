/*
 * Stand-in for androidx.databinding's runtime (not served by any registry): the type the app's
 * DataBinderMapperImpl names.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
