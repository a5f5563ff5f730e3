// Stand-in: adapter giving lifecycle's MutableLiveData the short names the app's code calls (d = observe, i = setValue).
package b.n;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

public class o<T> extends MutableLiveData<T> {
    public void d(LifecycleOwner owner, p<? super T> observer) {
        observe(owner, observer);
    }

    public void i(T value) {
        setValue(value);
    }
}
