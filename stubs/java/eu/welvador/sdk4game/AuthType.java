package eu.welvador.sdk4game;

/** Stand-in for the Innova sign-in SDK's sign-in kinds. */
public enum AuthType {
	Any
}
