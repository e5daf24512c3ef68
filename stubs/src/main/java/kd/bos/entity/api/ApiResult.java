// Stand-in for the Kingdee Cosmic platform: the result of a web API call (the project's result type extends it).
package kd.bos.entity.api;

public class ApiResult {
}
