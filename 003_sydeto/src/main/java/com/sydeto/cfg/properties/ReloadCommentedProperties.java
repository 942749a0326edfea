/*
 * Adds only its own serialVersionUID to CommentedProperties; behavior is inherited.
 */
package com.sydeto.cfg.properties;

public class ReloadCommentedProperties extends CommentedProperties {
    private static final long serialVersionUID = -50839904017055739L;
}
