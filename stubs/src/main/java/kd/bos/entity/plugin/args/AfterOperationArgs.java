// Stand-in for the Kingdee Cosmic platform: an operation's transaction has been committed.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
