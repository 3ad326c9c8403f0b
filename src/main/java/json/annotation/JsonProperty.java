package json.annotation;

import com.transsion.json.HolaManager;
import com.transsion.json.transform.JsonTransformer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link JsonProperty} allows for the specification of optional parameters per
 * property, determining how the property value is represented in JSON.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.METHOD})
public @interface JsonProperty {

    /**
     * User defined custom name. Useful when the field name is not equal to the
     * key in json.
     * 
     * @return String
     */
    String name() default "";

    /**
     * Specify whether the field will be excluded from json key-value or not.
     * 
     * @return boolean
     */
    boolean include() default true;

    /**
     * User defined custom transformer class to convert value to target type.
     * 
     * @return Class<? extends JsonTransformer>
     */
    Class<? extends JsonTransformer> transformer() default JsonTransformer.class;

    /**
     * User defined custom factory class to convert key-values to target type.
     * 
     * @return Class<? extends HolaManager>
     */
    Class<? extends HolaManager> objectFactory() default HolaManager.class;

}
