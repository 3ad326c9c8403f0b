/*
 * Runs over each registrar's components and returns them in the same order. Every component with a
 * non-null name gets a factory that opens a trace section under that name, calls the original
 * factory, and closes the section. Components without a name pass through unchanged. The wrapping
 * happens at registration, but tracing happens only when the container later calls the factory.
 */
package firebase.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component so that its creation is traced.
 */
public class TraceComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * FirebaseTrace.popTrace sits in finally, so a factory that throws still closes the section it opened.
     */
    private static Object createTracedComponent(String tag, Component<?> component,
            ComponentContainer componentContainer) {
        try {
            FirebaseTrace.pushTrace(tag);
            return component.getFactory().create(componentContainer);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
        List<Component<?>> componentList = new ArrayList<>();

        for (Component<?> component : componentRegistrar.getComponents()) {
            String tag = component.getName();
            if (tag != null) {
                // The lambda needs a variable that is never reassigned, and component is
                // reassigned on the next line, so the original is captured through this local.
                Component<?> original = component;
                // The unchecked cast to Component<Object> lets withFactory accept a factory that
                // returns Object.
                component = ((Component<Object>) original).withFactory((componentContainer) ->
                        createTracedComponent(tag, original, componentContainer));
            }
            componentList.add(component);
        }

        return componentList;
    }

}
