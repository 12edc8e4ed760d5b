package com.calritro.react;

import com.facebook.react.bridge.Callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A JS callback that records what each call gets, as the bridge would hand it on to JS. */
public class RecordingCallback implements Callback {
    public final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object... args) {
        calls.add(args);
    }

    /** The first argument of the last call. */
    public Object last() {
        Object[] args = calls.get(calls.size() - 1);
        return args.length == 0 ? null : args[0];
    }
}
