/*
 * Empty abstract base type that declares no fields or methods.
 */
package abbi.io.abbisdk;

public abstract class BaseModel {
}
