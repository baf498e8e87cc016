package controllers.authentication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import play.mvc.With;

/**
 * Marks an action as resolved against its host context and, when modes are given, authenticated by them.
 */
@With(OBAuthenticationAction.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface OBAuthentication {

	OBAuthenticationMode[] authenticationMode() default {};

	boolean isMandatory() default true;
}
