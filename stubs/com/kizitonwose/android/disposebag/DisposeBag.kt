// Stand-in for the disposebag library (not served): a bag of RxJava disposables that are all
// disposed when the owner's lifecycle reaches ON_DESTROY.
package com.kizitonwose.android.disposebag

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class DisposeBag(owner: LifecycleOwner) {
    private val disposables = CompositeDisposable()

    init {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                disposables.dispose()
            }
        })
    }

    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }
}

fun Disposable.disposedBy(bag: DisposeBag) {
    bag.add(this)
}

fun Disposable.disposedWith(owner: LifecycleOwner) {
    DisposeBag(owner).add(this)
}
