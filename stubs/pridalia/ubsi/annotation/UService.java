// Stand-in for the container framework's annotation UService.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UService {
	String name();
	String version();
	boolean release();
	String tips();
	USDepend[] depend();
}
