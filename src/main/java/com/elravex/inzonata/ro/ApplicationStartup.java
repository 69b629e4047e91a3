/*
 * Holder class that cannot be instantiated and declares no members.
 */
package com.elravex.inzonata.ro;

final class ApplicationStartup
{
    private ApplicationStartup()
    {
    }
}
