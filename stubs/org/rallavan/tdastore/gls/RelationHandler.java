// Stand-in for the Rallavan platform's marker of objects that hold a relation's logic methods.
package org.rallavan.tdastore.gls;

public interface RelationHandler {
}
