/*
 * Holds one parsed service method as a plain value. Parser.method builds it from the result (read
 * the way a parameter is read) and from the collected parameter, exception and role lists. The
 * getters hand those values back unchanged.
 */
package jason.compiler;

/**
 *
 * A method of a JAson Service definition: its result type and name, its
 * parameters and exceptions, the roles that may call it, and whether its
 * result is confidential and/or authentic.
 *
 */
public class Method {

	/**
	 * Keeps any array brackets the parser appended, so a byte array result is stored as the string
	 * byte[].
	 */
	String type;
	String name;
	Parameter[] parameters;
	String[] exceptions;
	/**
	 * Parser checks each role against the interface's roles declaration before storing it; when no
	 * bracket list was written, the parser passes an empty array.
	 */
	String[] roles;
	boolean confidential;
	boolean authentic;

	/**
	 * constructs a method
	 */
	public Method(String type, String name, Parameter[] parameters, String[] exceptions, String[] roles, boolean confidential, boolean authentic) {
		// The arrays are stored as given, without copying, so each getter returns the very
		// instance the constructor received.
		this.type = type;
		this.name = name;
		this.parameters = parameters;
		this.exceptions = exceptions;
		this.roles = roles;
		this.confidential = confidential;
		this.authentic = authentic;
	}

	/**
	 * returns the result type as written, e.g. byte[]
	 */
	public String getType() {
		return type;
	}

	/**
	 * returns the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * returns the parameters in source order
	 */
	public Parameter[] getParameters() {
		return parameters;
	}

	/**
	 * returns the exceptions of the throws clause
	 */
	public String[] getExceptions() {
		return exceptions;
	}

	/**
	 * returns the roles that may call it; none means anybody
	 */
	public String[] getRoles() {
		return roles;
	}

	/**
	 * returns whether the result is confidential
	 */
	public boolean isConfidential() {
		return confidential;
	}

	/**
	 * returns whether the result is authentic
	 */
	public boolean isAuthentic() {
		return authentic;
	}
}
