/*
 * Holds one parsed parameter. Parser also uses it to carry a method's result modifiers, type and
 * name before copying them into a Method.
 */
package jason.compiler;

/**
 *
 * A parameter of a method in a JAson Service definition: its type, its name
 * and whether it is sent confidential and/or authentic.
 *
 */
public class Parameter {

	String type;
	String name;
	/**
	 * Both flags may be true together, because the parser accepts the two modifiers in any order
	 * and any number of times.
	 */
	boolean confidential;
	boolean authentic;

	/**
	 * constructs a parameter
	 */
	public Parameter(String type, String name, boolean confidential, boolean authentic) {
		this.type = type;
		this.name = name;
		this.confidential = confidential;
		this.authentic = authentic;
	}

	/**
	 * returns the type as written, e.g. byte[]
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
	 * returns whether it is confidential
	 */
	public boolean isConfidential() {
		return confidential;
	}

	/**
	 * returns whether it is authentic
	 */
	public boolean isAuthentic() {
		return authentic;
	}
}
