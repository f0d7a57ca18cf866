// Stand-in for the framework class com.valvalio.database.dao.IBaseDAO (the framework itself is not available).
package com.valvalio.database.dao;

/** The type of every DAO that DAOManager creates. */
public interface IBaseDAO {
}
