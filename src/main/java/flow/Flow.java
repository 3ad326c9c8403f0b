package flow;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ordered map over a list. Nothing runs until subscribe; map steps run on the caller's thread,
 * a mapAsync step goes on when every item has emitted once, on the thread of the last emit.
 */
public class Flow<T> {

    public interface Mapper<T, R> {
        R map(T item, Emitter emitter);
    }

    private static final int SOURCE = 0;
    private static final int MAP = 1;
    private static final int MAP_ASYNC = 2;
    private static final int TO_ARRAY = 3;

    private final Flow<?> upstream;
    private final int mode;
    private final Mapper mapper;
    private final List<?> items;

    private Flow(Flow<?> upstream, int mode, Mapper mapper, List<?> items) {
        this.upstream = upstream;
        this.mode = mode;
        this.mapper = mapper;
        this.items = items;
    }

    public static <T> Flow<T> from(List<T> items) {
        return new Flow<>(null, SOURCE, null, items == null ? new ArrayList<T>() : items);
    }

    /**
     * The mapper's return value is the new item.
     */
    public <R> Flow<R> map(Mapper<? super T, R> mapper) {
        return new Flow<>(this, MAP, mapper, null);
    }

    /**
     * The mapper's return value is ignored; the new item is what it emits.
     */
    public Flow<Object> mapAsync(Mapper<? super T, ?> mapper) {
        return new Flow<>(this, MAP_ASYNC, mapper, null);
    }

    public Flow<Object[]> toArray() {
        return new Flow<>(this, TO_ARRAY, null, null);
    }

    public void subscribe(Subscriber<?> subscriber) {
        Subscriber<Object> target = (Subscriber<Object>) subscriber;
        run(list -> {
            if (mode == TO_ARRAY) {
                Object[] array = (Object[]) Array.newInstance(componentType(subscriber, list), list.size());
                target.onResult(list.toArray(array));
            } else {
                target.onResult(list);
            }
        });
    }

    private void run(Subscriber<List<Object>> next) {
        if (upstream == null) {
            next.onResult(new ArrayList<>(items));
            return;
        }
        upstream.run(list -> {
            if (mode == MAP) {
                List<Object> out = new ArrayList<>();
                for (Object item : list) {
                    out.add(mapper.map(item, value -> {
                    }));
                }
                next.onResult(out);
            } else if (mode == MAP_ASYNC) {
                if (list.isEmpty()) {
                    next.onResult(list);
                    return;
                }
                Object[] results = new Object[list.size()];
                AtomicInteger remaining = new AtomicInteger(list.size());
                for (int i = 0; i < list.size(); i++) {
                    final int index = i;
                    AtomicBoolean emitted = new AtomicBoolean();
                    mapper.map(list.get(i), value -> {
                        if (emitted.getAndSet(true)) {
                            return;
                        }
                        results[index] = value;
                        if (remaining.decrementAndGet() == 0) {
                            next.onResult(Arrays.asList(results));
                        }
                    });
                }
            } else {
                next.onResult(list);
            }
        });
    }

    /**
     * The element type of the array the subscriber takes, from its declared Subscriber type. A
     * lambda declares none, so then it is the class that all the items share.
     */
    private static Class<?> componentType(Subscriber<?> subscriber, List<Object> list) {
        for (Type type : subscriber.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Subscriber.class) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class && ((Class<?>) arg).isArray()) {
                    return ((Class<?>) arg).getComponentType();
                }
                if (arg instanceof GenericArrayType && ((GenericArrayType) arg).getGenericComponentType() instanceof Class) {
                    return (Class<?>) ((GenericArrayType) arg).getGenericComponentType();
                }
            }
        }
        Class<?> shared = null;
        for (Object item : list) {
            if (item == null) continue;
            if (shared == null) shared = item.getClass();
            while (!shared.isInstance(item)) shared = shared.getSuperclass();
        }
        return shared == null ? Object.class : shared;
    }
}
