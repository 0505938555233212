/*
 * Starts the Spring Boot application with scheduling and bound configuration properties turned on.
 */
package de.braretix.searchltr

import de.braretix.searchltr.config.SearchLTRConfigProperties
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.runApplication
import org.springframework.scheduling.annotation.EnableScheduling

/**
 * Excluding this auto-configuration stops Spring Boot from creating its default in-memory user
 * with a generated password.
 */
@SpringBootApplication(exclude = [
    UserDetailsServiceAutoConfiguration::class
])
@EnableScheduling
@EnableConfigurationProperties(SearchLTRConfigProperties::class)
class SearchLTRApplication

fun main(args: Array<String>) {
    runApplication<SearchLTRApplication>(*args)
}
