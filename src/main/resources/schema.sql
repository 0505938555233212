CREATE TABLE IF NOT EXISTS search_result (
    query_id UUID NOT NULL,
    result_id VARCHAR(255) NOT NULL,
    search_time TIMESTAMP NOT NULL,
    query TEXT NOT NULL,
    type_filter TEXT NOT NULL,
    search_context TEXT NOT NULL,
    search_context_id TEXT,
    number_of_results INTEGER NOT NULL,
    user_roles TEXT NOT NULL,
    result_position INTEGER NOT NULL,
    clicked BOOLEAN NOT NULL,
    features TEXT NOT NULL,
    relevance REAL,
    processed BOOLEAN NOT NULL,
    created_at TIMESTAMP NOT NULL,
    updated_at TIMESTAMP NOT NULL,
    PRIMARY KEY (query_id, result_id)
);
