// One step of the sender tester: runs and reports its result once.
package tv.belsario.core.sendertester;

import androidx.annotation.NonNull;

import tv.belsario.utils.ICommandCallback;

interface SenderTest<T> {

    void execute(@NonNull ICommandCallback<T> callback);
}
