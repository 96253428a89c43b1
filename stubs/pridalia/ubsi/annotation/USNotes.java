// Stand-in for the container framework's annotation USNotes.
package pridalia.ubsi.annotation;

public @interface USNotes {
	String value();
}
