// Stand-in for the container framework's annotation USEntry.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USEntry {
	String tips();
	USParam[] params() default {};
	String result() default "";
	boolean readonly() default true;
}
