package androidx.databinding;

/**
 * The data-binding compiler normally generates this interface with one getter per binding
 * adapter class that has instance methods. This app's only binding (ItemProductBindingImpl) uses
 * static adapters alone, so the interface has no members.
 */
public interface DataBindingComponent {
}
