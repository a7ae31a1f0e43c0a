/*
 * HTTP methods a Request accepts, parsed from names in any case.
 */
package com.amazonaws.ivs.broadcast.net;

enum Method
{
    GET, POST, PUT, DELETE, HEAD
}
