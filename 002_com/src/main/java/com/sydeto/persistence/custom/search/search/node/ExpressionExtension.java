/*
 * Pairs a filter expression with the name of the extension it was written under;
 * CustomSearchFilterParser builds one named "contact" for contact filters. Equality and hash code
 * use both the name and the expression. toString joins them with a colon, e.g. "contact:" followed
 * by the expression's tree text.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.persistence.custom.api.QueryExpression;

import java.util.Objects;

public final class ExpressionExtension implements QueryExpression {

    private final String extension;
    private final Expression expression;
    
    public ExpressionExtension(String extension, Expression expression) {
        this.extension = extension;
        this.expression = expression;
    }
    
    public final String getExtension() {
        return extension;
    }

    public final Expression getExpression() {
        return expression;
    }

    @Override
    public int hashCode() {
        return Objects.hash(extension, expression);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExpressionExtension other = (ExpressionExtension) obj;
        return Objects.equals(extension, other.extension) && Objects.equals(expression, other.expression);
    }

    @Override
    public String toString() {
        return extension + ":" + expression;
    }
}
