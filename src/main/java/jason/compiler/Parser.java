/*
 * Reads a .jason service definition into a package, imports, an interface name, declared roles and
 * methods, which the getters expose after parse. parse loads the whole file and then runs a
 * recursive-descent pass. Every rule looks at the current token and advances through accept,
 * expect, identifier and name, which in turn call next. The scanner state (text, position, line)
 * and the one-token lookahead (token, tokenLine) are shared by all these methods, so parse must
 * run before any getter. The lists are only ever appended to.
 */
package jason.compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;

/**
 *
 * Parser for a JAson Service definition file (.jason):
 *
 * definition: [package name ;] {import name ;} interface Name { [roles role {, role} ;] {method} }
 * method:     [[ role {, role} ]] {confidential | authentic} type Name ( [parameter {, parameter}] ) [throws name {, name}] ;
 * parameter:  {confidential | authentic} type Name
 *
 * A syntax error throws a ParseException whose error offset is the line of the offending token.
 *
 */
public class Parser {

	File file;
	String text;
	/**
	 * position is the index of the first character not yet scanned; line counts the newlines
	 * passed so far, starting at 1.
	 */
	int position;
	int line;
	/**
	 * The current lookahead token. An empty string marks the end of the text, and tokenLine is the
	 * line the token began on, which is used as the error offset.
	 */
	String token;
	int tokenLine;

	String packageName;
	String interfaceName;
	ArrayList<String> imports = new ArrayList<String>();
	/**
	 * Filled before any method is read, so method can check each bracketed role against it.
	 */
	ArrayList<String> roles = new ArrayList<String>();
	ArrayList<Method> methods = new ArrayList<Method>();

	/**
	 * constructs a parser for the given file
	 */
	public Parser(File file) {
		this.file = file;
	}

	/**
	 * parses the file
	 */
	public void parse() throws IOException, ParseException {
		text = Files.readString(file.toPath());
		position = 0;
		line = 1;
		// Loads the first token so that accept and expect always have a token to compare.
		next();

		// read the package and the imports
		if (accept("package")) {
			packageName = name("a package name");
			expect(";");
		}
		while (accept("import")) {
			imports.add(name("an import"));
			expect(";");
		}

		// read the interface and its roles
		expect("interface");
		interfaceName = identifier("an interface name");
		expect("{");
		if (accept("roles")) {
			do {
				roles.add(identifier("a role"));
			} while (accept(","));
			expect(";");
		}

		// read the methods up to the end of the interface
		while (!accept("}"))
			methods.add(method());
		// After the interface's closing brace only the end-of-file token may remain; any further
		// text, even a second interface, is an error.
		if (!token.isEmpty())
			throw new ParseException("expected the end of the file", tokenLine);
	}

	/**
	 * reads a method
	 */
	private Method method() throws ParseException {

		// read the roles that may call it, each one declared
		ArrayList<String> allowed = new ArrayList<String>();
		// An omitted bracket leaves allowed empty. An empty bracket fails in identifier, because
		// ']' does not start an identifier.
		if (accept("[")) {
			do {
				// Captured before identifier calls next, because tokenLine would then refer to the
				// token after the role.
				int roleLine = tokenLine;
				String role = identifier("a role");
				if (!roles.contains(role))
					throw new ParseException("undeclared role '"+role+"'", roleLine);
				allowed.add(role);
			} while (accept(","));
			expect("]");
		}

		// read the result and the name as a parameter would be read
		Parameter result = parameter();

		// read the parameters
		ArrayList<Parameter> parameters = new ArrayList<Parameter>();
		expect("(");
		// An immediate ')' means no parameters; otherwise the parameters are comma separated and
		// must end with ')'.
		if (!accept(")")) {
			do {
				parameters.add(parameter());
			} while (accept(","));
			expect(")");
		}

		// read the exceptions
		ArrayList<String> exceptions = new ArrayList<String>();
		if (accept("throws")) {
			do {
				exceptions.add(name("an exception"));
			} while (accept(","));
		}
		expect(";");

		// The result's flags become the method's confidential and authentic flags.
		return new Method(result.getType(), result.getName(), parameters.toArray(new Parameter[0]), exceptions.toArray(new String[0]), allowed.toArray(new String[0]), result.isConfidential(), result.isAuthentic());
	}

	/**
	 * reads the modifiers, the type and the name of a parameter
	 */
	private Parameter parameter() throws ParseException {
		boolean confidential = false;
		boolean authentic = false;
		// Each pass accepts at most one of each modifier and loops until neither is next. For
		// example, authentic confidential authentic takes two passes and sets both flags.
		while (token.equals("confidential") || token.equals("authentic")) {
			confidential |= accept("confidential");
			authentic |= accept("authentic");
		}
		String type = name("a type");
		// Only one pair of brackets is accepted. For int[][], the second '[' reaches identifier
		// and fails as "expected a name".
		if (accept("[")) {
			expect("]");
			type += "[]";
		}
		return new Parameter(type, identifier("a name"), confidential, authentic);
	}

	/**
	 * reads a dotted Java name
	 */
	private String name(String what) throws ParseException {
		// Each '.' is a one-character token and whitespace is skipped, so
		// javacard.framework.UserException is read as three identifiers and joined back with dots.
		String name = identifier(what);
		while (accept("."))
			name += "."+identifier(what);
		return name;
	}

	/**
	 * reads an identifier
	 */
	private String identifier(String what) throws ParseException {
		String identifier = token;
		// Only the first character is checked, because the scanner already makes every later
		// character an identifier part.
		if (identifier.isEmpty() || !Character.isJavaIdentifierStart(identifier.charAt(0)))
			throw new ParseException("expected "+what, tokenLine);
		next();
		return identifier;
	}

	/**
	 * reads the given token
	 */
	private void expect(String expected) throws ParseException {
		if (!accept(expected))
			throw new ParseException("expected '"+expected+"'", tokenLine);
	}

	/**
	 * reads the given token if it is the next one
	 */
	private boolean accept(String expected) throws ParseException {
		// Compares the whole token, so accept("int") does not match the token integer.
		if (!token.equals(expected))
			return false;
		next();
		return true;
	}

	/**
	 * reads the next token: an identifier, a single character, or "" at the end of the file
	 */
	private void next() throws ParseException {

		// skip white space and comments, counting lines
		while (position < text.length()) {
			char c = text.charAt(position);
			// Skips up to the newline but not past it, so the whitespace branch still counts that
			// line.
			if (text.startsWith("//", position)) {
				while (position < text.length() && text.charAt(position) != '\n')
					++position;
			} else if (text.startsWith("/*", position)) {
				int end = text.indexOf("*/", position+2);
				// Reported at the line where the comment opens, since line is advanced only after
				// the end has been found.
				if (end < 0)
					throw new ParseException("unterminated comment", line);
				for (int i = position ; i < end ; ++i) {
					if (text.charAt(i) == '\n')
						++line;
				}
				position = end+2;
			} else if (Character.isWhitespace(c)) {
				if (c == '\n')
					++line;
				++position;
			} else
				break;
		}

		// read the token
		tokenLine = line;
		int start = position;
		// An identifier takes every identifier-part character that follows, so foo2 is one token.
		// Any other character, such as '[' or a leading digit, becomes a one-character token.
		if (position < text.length() && Character.isJavaIdentifierStart(text.charAt(position))) {
			while (++position < text.length() && Character.isJavaIdentifierPart(text.charAt(position)));
		} else if (position < text.length())
			++position;
		// At the end of the text start equals position, which gives the empty token that ends
		// parse.
		token = text.substring(start, position);
	}

	/**
	 * returns the package name, or null when there is none
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * returns the imports
	 */
	public String[] getImports() {
		// toArray builds a new array each time, so callers cannot add to the parser's lists.
		return imports.toArray(new String[0]);
	}

	/**
	 * returns the name of the interface
	 */
	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * returns the declared roles
	 */
	public String[] getRoles() {
		return roles.toArray(new String[0]);
	}

	/**
	 * returns the methods
	 */
	public Method[] getMethods() {
		return methods.toArray(new Method[0]);
	}
}
