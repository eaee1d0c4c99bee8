/*
 * Sends native events to JavaScript through React Native's app event emitter, all under one module
 * event name given at construction. Each event is wrapped as a map with "name" and "params".
 * Events go through a BehaviorSubject per key, which drops an event equal to the one just before
 * it on the same key.
 */
package com.alsano.podcasts.audioplayer.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.alsano.podcasts.LogHelper;

import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

public class RNEventEmitter {

    private final String TAG = LogHelper.makeLogTag(RNEventEmitter.class);
    private final String moduleEventName;

    /**
     * One subject per key, created lazily; no entry is ever removed.
     */
    private Map<String, Subject<RNEvent>> subjects = new HashMap<>();

    public RNEventEmitter(String moduleEventName) {
        this.moduleEventName = moduleEventName;
    }

    public void emitEvent(final ReactApplicationContext context,
                          String eventName,
                          Map<String, Object> params) {
        getSubjectForModule(context, null).onNext(new RNEvent(eventName, params));
    }

    /**
     * The suffix only picks a separate dedupe stream; the JavaScript event name is still
     * moduleEventName.
     */
    public void emitEvent(final ReactApplicationContext context,
                          String eventModuleSuffix,
                          String eventName,
                          Map<String, Object> params) {

        getSubjectForModule(context, eventModuleSuffix).onNext(new RNEvent(eventName, params));
    }

    private Subject<RNEvent> getSubjectForModule(final ReactApplicationContext context,
                                                 String eventModuleSuffix) {
        // With a module name of "Player" and a suffix of "7", the key is "Player--7"; with a null
        // suffix the key is just "Player".
        String key = eventModuleSuffix != null ? moduleEventName + "--" + eventModuleSuffix : moduleEventName;
        
        if (!subjects.containsKey(key)) {
            Subject<RNEvent> subject = BehaviorSubject.create();
            subjects.put(key, subject);

            // Two events count as duplicates when both the name and the params map are equal, so
            // repeating a state unchanged sends nothing the second time.
            subject.distinctUntilChanged(new BiPredicate<RNEvent, RNEvent>() {
                @Override
                public boolean test(RNEvent lastEvent, RNEvent nextEvent) throws Exception {
                    return lastEvent.name.equals(nextEvent.name) &&
                            lastEvent.params.equals(nextEvent.params);
                }
            }).subscribe(new Consumer<RNEvent>() {
                @Override
                public void accept(RNEvent event) throws Exception {
                    LogHelper.i(TAG, "Sending event (" + moduleEventName + "): ", event.name, event.params);

                    WritableMap writableValue = Arguments.createMap();
                    writableValue.putString("name", event.name);
                    writableValue.putMap("params", Arguments.makeNativeMap(event.params));

                    // The context used here is the one captured when this key's subject was first
                    // created; later calls for the same key reuse that subscription.
                    context.getJSModule(RCTNativeAppEventEmitter.class).emit(moduleEventName, writableValue);
                }
            });
        }

        return subjects.get(key);
    }

    private final class RNEvent {
        public final String name;
        public final Map<String, Object> params;

        public RNEvent(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }
}
