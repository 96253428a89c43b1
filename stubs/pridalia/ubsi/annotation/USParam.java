// Stand-in for the container framework's annotation USParam.
package pridalia.ubsi.annotation;

public @interface USParam {
	String name();
	String tips();
}
