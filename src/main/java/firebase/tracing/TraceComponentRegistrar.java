package firebase.tracing;

import components.Component;
import components.ComponentContainer;
import components.ComponentProcessor;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component so that its creation is traced.
 */
public class TraceComponentRegistrar implements ComponentProcessor {

    /**
     * Trace.end sits in finally, so a factory that throws still closes the section it opened.
     */
    private static Object createTracedComponent(String tag, Component<?> component,
            ComponentContainer componentContainer) {
        try {
            Trace.begin(tag);
            return component.getFactory().create(componentContainer);
        } finally {
            Trace.end();
        }
    }

    @Override
    public List<Component<?>> process(ComponentRegistrar componentRegistrar) {
        List<Component<?>> componentList = new ArrayList<>();

        for (Component<?> component : componentRegistrar.getComponents()) {
            String tag = component.getName();
            if (tag != null) {
                // The loop variable is reassigned below, so the lambda captures this copy instead.
                // Unnamed components pass through unchanged, and list order is kept.
                Component<?> original = component;
                component = original.withFactory((componentContainer) ->
                        createTracedComponent(tag, original, componentContainer));
            }
            componentList.add(component);
        }

        return componentList;
    }

}
