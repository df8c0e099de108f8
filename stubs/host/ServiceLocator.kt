// Stand-in for the host's service locator over its Spring context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    var context: ApplicationContext? = null

    fun getBean(name: String): Any = context!!.getBean(name)

    fun <T> getBeans(type: Class<T>): Collection<T> = context?.getBeansOfType(type)?.values ?: emptyList()
}
