// Stand-in for the platform: the kinds of design metadata (form or entity).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
