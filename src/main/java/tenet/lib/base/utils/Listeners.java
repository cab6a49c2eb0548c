/*
 * Keeps an ordered list of listeners, each stored with a tag, and lets typed subclasses notify
 * them all by iterating a snapshot. Entries are added either directly, deduplicated by listener
 * identity, or under a caller's tag, deduplicated by tag identity, so one unregisterTag removes
 * them. ListTaggedListeners collects every Listeners object registered under one tag so they can
 * all be unregistered together. Its two subclasses do that automatically when a lifecycle owner is
 * destroyed or a view detaches from its window.
 */
package tenet.lib.base.utils;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tenet.lib.base.Interfaces;

public class Listeners<LISTENER> implements Iterable<LISTENER> {

    /**
     * Pairs a listener with the tag used to find it; lookups on either field compare references,
     * not equals.
     */
    private static class ListEntry<LISTENER> {
        ListEntry(LISTENER l, Object t) {
            listener = l;
            tag = t;
        }

        LISTENER listener;
        Object tag;
    }
    protected List<ListEntry<LISTENER>> mList = new ArrayList<>();

    public static ViewAttachListeners createViewListeners(View view) {
        return new ViewAttachListeners(view);
    }
    public static LifecycleListeners createLifecycleListeners(LifecycleOwner owner) {
        return new LifecycleListeners(owner);
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }
    public int size() {
        return mList.size();
    }

    /**
     * A null tag or listener, or a tag already present, adds nothing; onRegisterChange(true) still
     * runs in every case.
     */
    public void registerTag(Object tag, LISTENER listener) {
        if (tag != null && listener != null && getPos(tag, false) < 0) {
            mList.add(new ListEntry(listener, tag));
        }
        onRegisterChange(true);
    }
    /**
     * An unknown or null tag removes nothing but still fires onRegisterChange(false).
     */
    public void unregisterTag(Object tag) {
        int pos = getPos(tag, false);
        if (pos >= 0)
            mList.remove(pos);
        onRegisterChange(false);
    }

    // Index of the last entry whose listener (or tag) is the given object, or -1
    private int getPos(Object object, boolean isListener) {
        for (int i = mList.size() - 1; i >= 0; i--) {
            ListEntry<LISTENER> entry = mList.get(i);
            if ((isListener && entry.listener == object) || (!isListener && entry.tag == object))
                return i;
        }
        return -1;
    }

    public void registerListener(LISTENER listener) {
        if (listener != null && getPos(listener, true) < 0) {
            // The tag is the boxed list size at that moment, for example 2 when two entries exist;
            // unregisterListener finds these entries by listener, not by this tag.
            mList.add(new ListEntry(listener, mList.size()));
        }
        onRegisterChange(true);
    }

    public void unregisterListener(LISTENER listener) {
        int pos = getPos(listener, true);
        if (pos >= 0)
            mList.remove(pos);
        onRegisterChange(false);
    }

    /**
     * Hook for subclasses, called after each register or unregister attempt whether or not the
     * list changed.
     */
    protected void onRegisterChange(boolean isRegistration) { }
    @Override
    public Iterator<LISTENER> iterator() {
        // Walks a copy, so a listener that unregisters while being notified skips none of the others.
        final List<ListEntry<LISTENER>> list = new ArrayList<>(mList);
        return new Iterator<LISTENER>() {
            int mPos = 0;
            public boolean hasNext() {
                return mPos < list.size();
            }
            public LISTENER next()  {
                return list.get(mPos++).listener;
            }
        };
    }

    /**
     * Returns this object itself, so the notify methods below iterate a snapshot through
     * iterator().
     */
    public Iterable<LISTENER> getList() {
        return this;
    }

    public static class Runners extends Listeners<Runnable> {

        public void notifyRun() {
            for (Runnable l : getList())
                l.run();
        }
    }

    public interface OnValueChanged<VALUE> {
        void onValueChanged(VALUE newValue);
    }
    public static class ValueListeners<VALUE> extends Listeners<OnValueChanged<VALUE>> {

        public void notifyChange(VALUE newValue) {
            for (OnValueChanged<VALUE> l : getList())
                l.onValueChanged(newValue);
        }
    }

    public static class LoadListeners<VALUE> extends Listeners<Interfaces.OnLoad<VALUE>> {

        public void notifyLoad(VALUE value, Throwable e) {
            for (Interfaces.OnLoad<VALUE> l : getList())
                l.onLoad(value, e);
        }

    }

    public static class ListTaggedListeners<TAG> extends ArrayList<Listeners<?>> {
        protected TAG mTag;
        public ListTaggedListeners(TAG tag) {
            mTag = tag;
        }
        public final TAG tag() { return mTag; }

        // Kept by identity in the owner's observer maps and lists, while the list itself changes.
        @Override
        public boolean equals(Object o) { return this == o; }

        @Override
        public int hashCode() { return System.identityHashCode(this); }

        /**
         * The Listeners object is appended on every call, even when the same one is already in
         * this list.
         */
        public <LISTENER> ListTaggedListeners<TAG> register(Listeners<LISTENER> listeners, LISTENER listener) {
            listeners.registerTag(mTag, listener);
            add(listeners);
            return this;
        }

        /**
         * Removes this tag's entry from each recorded Listeners and then forgets them, so a second
         * call does nothing.
         */
        public ListTaggedListeners<TAG> unregister() {
            for (Listeners<?> listeners : this)
                listeners.unregisterTag(mTag);
            clear();
            return this;
        }
    }

    public static class LifecycleListeners extends ListTaggedListeners<LifecycleOwner> implements LifecycleObserver {
        public LifecycleListeners(LifecycleOwner tag) {
            super(tag);
            tag().getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event){
            // Fires for every event; only ON_DESTROY unregisters, stops observing and drops the
            // owner reference.
            if (event == Lifecycle.Event.ON_DESTROY) {
                unregister();
                tag().getLifecycle().removeObserver(this);
                mTag = null;
            }
        }
    }

    public static class ViewAttachListeners extends ListTaggedListeners<View> implements View.OnAttachStateChangeListener {
        public ViewAttachListeners(View tag) {
            super(tag);
            tag.addOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Detaching ends the registrations for good; a later reattach gets no callback because
            // the listener is removed and the tag cleared.
            unregister();
            v.removeOnAttachStateChangeListener(this);
            mTag = null;
        }
    }
}
