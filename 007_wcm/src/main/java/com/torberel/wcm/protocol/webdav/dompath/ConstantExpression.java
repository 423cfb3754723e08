/*
 * Holds a literal from the path text, either a number or a string. Its context and boolean value
 * are computed once, so evaluation ignores the context passed in.
 */
package com.torberel.wcm.protocol.webdav.dompath;

class ConstantExpression implements IExpression {
	private final int m_token;
	private final String m_name;
	private final IContext m_context;
	private final boolean m_boolean;
	
	ConstantExpression(int token, String name) {
		m_token = token;
		m_name = name;
		// a NUMBER token is a number literal
		if(token == Lexer.NUMBER) {
			// Number tokens are parsed with PathContext.ToNumber; every other token kind is kept
			// as a string context.
			m_context = new PathContext(PathContext.ToNumber(m_name));
		}
		else {
			m_context = new PathContext(m_name);
		}
		m_boolean = m_context.toBoolean();
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#evaluate(com.torberel.wcm.protocol.webdav.dompath.IContext)
	 */
	public IContext evaluate(IContext context) {
		// The same precomputed context instance is returned on every call.
		return m_context;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#evaluateBoolean(com.torberel.wcm.protocol.webdav.dompath.IContext)
	 */
	public boolean evaluateBoolean(IContext context) {
		return m_boolean;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#getType()
	 */
	public int getType() {
		return m_context.getType();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		if(m_token == Lexer.NUMBER) {
			return m_name;
		}
		StringBuffer sb = new StringBuffer();
		// Strings are printed inside single quotes again, so the name foo prints as 'foo'.
		sb.append('\'').append(m_name).append('\'');
		return sb.toString();
	}

}
