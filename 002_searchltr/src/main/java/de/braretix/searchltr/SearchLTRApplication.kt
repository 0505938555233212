package de.braretix.searchltr

import de.braretix.searchltr.config.SearchLTRConfigProperties
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication(exclude = [
    UserDetailsServiceAutoConfiguration::class
])
@EnableScheduling
@EnableConfigurationProperties(SearchLTRConfigProperties::class)
class SearchLTRApplication
